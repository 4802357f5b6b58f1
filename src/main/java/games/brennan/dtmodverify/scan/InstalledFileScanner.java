package games.brennan.dtmodverify.scan;

import com.mojang.logging.LogUtils;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.fingerprint.CurseForgeFingerprint;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.slf4j.Logger;

/**
 * Fingerprints the installed mod files on a background thread, reading bytes
 * and zip structure only.
 */
public final class InstalledFileScanner {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String LOG_PREFIX = "[DtModVerify]";

    /** Set by the first {@link #scan} call, cleared by {@link #resetForTest}; read anywhere. */
    private static volatile CompletableFuture<List<FileFingerprint>> scan;

    private InstalledFileScanner() {}

    /**
     * Start (or return) the background scan, excluding the mod files provided
     * by {@code exemptIds}. Idempotent: only the first call's exclusions take
     * effect.
     *
     * @return the future holding the finished fingerprint list
     */
    public static CompletableFuture<List<FileFingerprint>> scan(Set<String> exemptIds) {
        // The fast path skips the lock; the volatile read sees a fully published future.
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s != null) {
            return s;
        }
        synchronized (InstalledFileScanner.class) {
            // Re-checked under the lock so two racing first callers start only one thread.
            if (scan == null) {
                Set<String> exempt = normaliseAll(exemptIds);
                CompletableFuture<List<FileFingerprint>> f = new CompletableFuture<>();
                // The future is published before the thread starts, so every caller shares it.
                scan = f;
                // scanNow catches Throwable, so this future always completes normally, never
                // exceptionally.
                Thread t = new Thread(() -> f.complete(scanNow(exempt)), "DtModVerify-FileScan");
                // As a daemon, a slow scan never keeps the JVM alive at shutdown.
                t.setDaemon(true);
                t.start();
            }
            return scan;
        }
    }

    /**
     * The scan's fingerprints, waiting at most {@code timeoutMs} for it to
     * finish (0 or less = no wait). Empty when no scan was started, it has not
     * finished in time, or the wait failed. Never throws.
     */
    public static List<FileFingerprint> current(long timeoutMs) {
        CompletableFuture<List<FileFingerprint>> s = scan;
        if (s == null) {
            return List.of();
        }
        try {
            if (timeoutMs <= 0) {
                return s.getNow(List.of());
            }
            // On a timeout, get throws TimeoutException, which the catch below turns into an empty
            // list.
            return s.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) { // never let the read-outs throw
            return List.of();
        }
    }

    /** Whether the scan has finished, never blocking. */
    public static boolean isDone() {
        CompletableFuture<List<FileFingerprint>> s = scan;
        return s != null && s.isDone();
    }

    /**
     * The fingerprint of the file providing {@code modId}, if the scan has
     * finished; otherwise null.
     */
    public static FileFingerprint fileOf(String modId) {
        String id = normalise(modId);
        // The first file in scan order that lists the id wins.
        for (FileFingerprint f : current(0)) {
            if (f.modIds().contains(id)) {
                return f;
            }
        }
        return null;
    }

    /** Trim + lowercase; null becomes empty. */
    static String normalise(String id) {
        // For example, " JEI " becomes "jei".
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    private static Set<String> normaliseAll(Set<String> ids) {
        Set<String> out = new HashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String n = normalise(id);
                // Blank or null ids are dropped so they cannot exempt anything.
                if (!n.isEmpty()) {
                    out.add(n);
                }
            }
        }
        return Set.copyOf(out);
    }

    /** The blocking walk — runs on the scan thread. */
    private static List<FileFingerprint> scanNow(Set<String> exemptIds) {
        long t0 = System.nanoTime();
        try {
            Map<Path, List<String>> files = installedFiles(exemptIds);
            Path modsDir = modsDir();
            List<FileFingerprint> out = new ArrayList<>(files.size());
            for (Map.Entry<Path, List<String>> e : files.entrySet()) {
                try {
                    FileFingerprint f = fingerprint(e.getKey(), e.getValue());
                    // A file outside mods/ may be generated: look for the
                    // mods/ jar that bundles it.
                    if (modsDir != null && !e.getKey().toAbsolutePath().normalize().startsWith(modsDir)) {
                        FileFingerprint.Carrier c = CarrierFinder.find(e.getKey(), modsDir, f.packages());
                        if (c != null) {
                            LOGGER.info("{} mod file scan: {} is generated by {} ({})",
                                    LOG_PREFIX,
                                    f.fileName(),
                                    c.fileName(),
                                    c.sha1().substring(0, 8));
                            f = f.withCarrier(c);
                        }
                    }
                    out.add(f);
                } catch (Exception ex) {
                    // A failure on one file drops only that file. The scan continues.
                    LOGGER.warn("{} mod file scan: could not hash {}: {}", LOG_PREFIX, e.getKey(), ex.toString());
                }
            }
            // nanoTime deltas divided by 1,000,000 give milliseconds; for example, 2,500,000 ns is
            // 2 ms.
            long ms = (System.nanoTime() - t0) / 1_000_000;
            LOGGER.info("{} mod file scan: {} file(s) fingerprinted in {} ms", LOG_PREFIX, out.size(), ms);
            return List.copyOf(out);
        } catch (Throwable t) {
            // Failing must never bring the client down; degrade to an empty snapshot.
            LOGGER.warn("{} mod file scan failed \u2014 the hash check is skipped this launch: {}", LOG_PREFIX, t.toString());
            return List.of();
        }
    }

    /**
     * Installed files keyed by their outermost on-disk file (jar-jar members
     * collapse into their container), with the normalised ids each provides.
     * A file is dropped when any mod it provides is exempt.
     */
    private static Map<Path, List<String>> installedFiles(Set<String> exemptIds) {
        // LinkedHashMap keeps ModList order, which sets scan and fileOf order.
        Map<Path, List<String>> files = new LinkedHashMap<>();
        Set<Path> exempt = new HashSet<>();
        for (IModInfo info : ModList.get().getMods()) {
            // Mods nested via jar-jar are credited to the on-disk container, which is the file
            // actually hashed.
            IModFile root = outermost(info.getOwningFile().getFile());
            Path path = root.getFilePath();
            String id = normalise(info.getModId());
            if (exemptIds.contains(id)) {
                // Exemption is collected in a first pass, so an exempt id excludes its whole file
                // whatever order mods are listed in.
                exempt.add(path);
            }
            files.computeIfAbsent(path, p -> new ArrayList<>()).add(id);
        }
        Map<Path, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<Path, List<String>> e : files.entrySet()) {
            if (exempt.contains(e.getKey())) {
                continue; // a file providing an exempt id
            }
            // Grouping happens before this filter, so a non-jar container drops every id it
            // carries.
            if (isPlainJar(e.getKey())) {
                out.put(e.getKey(), List.copyOf(e.getValue()));
            }
        }
        return out;
    }

    /** Walks {@code parent} links to the outermost jar-jar container, at most 16 levels. */
    static IModFile outermost(IModFile file) {
        IModFile f = file;
        // The 16-level cap ends a cyclic parent chain. On hitting it, the last file reached is
        // used.
        for (int i = 0; i < 16; i++) {
            IModFile parent = f.getDiscoveryAttributes() == null
                    ? null
                    : f.getDiscoveryAttributes().parent();
            if (parent == null) {
                return f;
            }
            f = parent;
        }
        return f;
    }

    /**
     * Only a regular {@code .jar} file on the default file system is read; a
     * module backed by another provider, or a class folder, is skipped.
     */
    public static boolean isPlainJar(Path p) {
        try {
            return p != null
                    && p.getFileSystem() == FileSystems.getDefault()
                    && Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
        } catch (Exception e) {
            return false;
        }
    }

    /** The game's {@code mods/} directory, normalized — or null when unavailable. */
    static Path modsDir() {
        try {
            return FMLPaths.MODSDIR.get().toAbsolutePath().normalize();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Size, SHA-1 and CurseForge Murmur2 of one file. */
    public record Hashes(long size, String sha1, long murmur2) {}

    /**
     * Hash a jar from disk in two streamed passes, so no file is held whole in
     * memory: pass one counts size, SHA-1 and the non-whitespace length the
     * CurseForge algorithm needs; pass two feeds Murmur2.
     */
    public static Hashes hashes(Path jar) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // unreachable on any real JVM
        }
        long size = 0;
        long normalized = 0;
        // 64 KiB buffer.
        byte[] buf = new byte[1 << 16];
        try (InputStream in = Files.newInputStream(jar)) {
            int read;
            while ((read = in.read(buf)) >= 0) {
                sha1.update(buf, 0, read);
                size += read;
                for (int i = 0; i < read; i++) {
                    // & 0xff turns the signed byte into 0..255 before the whitespace test.
                    if (!CurseForgeFingerprint.isWhitespace(buf[i] & 0xff)) {
                        normalized++;
                    }
                }
            }
        }
        long murmur2;
        try (InputStream in = Files.newInputStream(jar)) {
            // The Murmur2 hash needs the whitespace-stripped length up front, which is why the
            // file is read twice.
            murmur2 = CurseForgeFingerprint.hash(in, normalized);
        }
        // HexFormat.of() formats lowercase, matching the documented SHA-1 form.
        return new Hashes(size, HexFormat.of().formatHex(sha1.digest()), murmur2);
    }

    /** Fingerprint one jar end to end — hashes plus its provided packages. */
    public static FileFingerprint fingerprint(Path jar, List<String> modIds) throws IOException {
        Hashes h = hashes(jar);
        List<String> packages;
        try {
            packages = PackageFingerprint.ofJar(jar);
        } catch (Exception e) {
            // A package read failure must not forfeit the hashes themselves.
            LOGGER.debug("{} mod file scan: could not read packages of {}: {}", LOG_PREFIX, jar, e.toString());
            packages = List.of();
        }
        return new FileFingerprint(jar.getFileName().toString(), h.size(), h.sha1(), h.murmur2(), modIds, packages);
    }

    /** Tests only: forget the cached scan so the next {@link #scan} re-walks. */
    public static synchronized void resetForTest() {
        // This shares the class lock with scan(). An already-running scan thread is not stopped.
        scan = null;
    }
}
