package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * Finds the bundling parent of a generated file: the jar in {@code mods/}
 * whose {@code META-INF/jar-jar/} holds an entry with the generated file's name.
 *
 * <p>Containment alone is not enough: the bundled entry must also hold every
 * package the generated file provides, so a file dropped next to an unrelated
 * jar does not inherit that jar's approval.
 */
public final class CarrierFinder {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[DtModVerify]";
    /**
     * The entry is matched by bare file name directly under this prefix. A copy nested deeper is
     * not found.
     */
    static final String BUNDLE_PREFIX = "META-INF/jar-jar/";

    private CarrierFinder() {}

    /**
     * The bundling parent of {@code generated}, or null. Several hits log and
     * keep the first in filename order; an unreadable sibling is skipped, not
     * fatal.
     *
     * @param generated         the file to resolve
     * @param modsDir           {@code mods/} — enumerated non-recursively
     * @param generatedPackages the generated file's provided packages — the
     *                          candidate must hold every one
     */
    public static FileFingerprint.Carrier find(Path generated, Path modsDir, List<String> generatedPackages) {
        try {
            if (generated == null || modsDir == null || !Files.isDirectory(modsDir)) {
                return null;
            }
            // Only the file name is used. The generated file's own directory is irrelevant.
            String entryName = BUNDLE_PREFIX + generated.getFileName();
            FileFingerprint.Carrier found = null;
            for (Path jar : modsJars(modsDir)) {
                byte[] bundled = bundledEntry(jar, entryName);
                if (bundled == null) {
                    continue;
                }
                // Only the first covering jar wins. A later bundler is logged, even one that would
                // fail the package check.
                if (found != null) {
                    LOGGER.info("{} carrier: {} is also bundled by {}; keeping {}",
                            LOG_PREFIX, generated.getFileName(), jar.getFileName(), found.fileName());
                    continue;
                }
                // A jar that fails coverage is skipped without blocking a later jar from becoming
                // the carrier.
                if (!covers(bundled, generatedPackages)) {
                    LOGGER.info("{} carrier: {} bundles {} but the generated file holds packages the bundle does not",
                            LOG_PREFIX, jar.getFileName(), generated.getFileName());
                    continue;
                }
                // Hash the bundling jar itself from disk.
                InstalledFileScanner.Hashes h = InstalledFileScanner.hashes(jar);
                found = new FileFingerprint.Carrier(jar.getFileName().toString(), h.size(), h.sha1(), h.murmur2());
            }
            return found;
        } catch (Throwable t) {
            LOGGER.debug("{} carrier: could not look for {}'s carrier: {}", LOG_PREFIX, generated, t.toString());
            return null;
        }
    }

    /** Top-level plain {@code .jar}s in {@code modsDir}, filename-sorted. */
    static List<Path> modsJars(Path modsDir) throws IOException {
        List<Path> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(modsDir)) {
            // Files.list is non-recursive, and sorting makes the chosen carrier stable across
            // launches.
            s.filter(InstalledFileScanner::isPlainJar).sorted().forEach(out::add);
        }
        return out;
    }

    /** The raw bytes of {@code entryName} inside {@code jar}, or null if absent / unreadable. */
    static byte[] bundledEntry(Path jar, String entryName) {
        // The whole bundled entry is read into memory, because packages are read from bytes.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry e = zip.getEntry(entryName);
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        } catch (Exception ex) {
            // A corrupt zip in mods/ must not poison an unrelated file's scan.
            return null;
        }
    }

    /** True iff {@code bundledJar}'s packages contain every one of {@code generatedPackages}. */
    static boolean covers(byte[] bundledJar, List<String> generatedPackages) {
        try {
            Set<String> bundle = Set.copyOf(PackageFingerprint.ofBytes(bundledJar));
            // A null or empty package list is covered by any jar that bundles the name.
            return bundle.containsAll(generatedPackages == null ? List.of() : generatedPackages);
        } catch (IOException e) {
            return false;
        }
    }
}
