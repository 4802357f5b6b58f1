package games.brennan.dtmodverify.fingerprint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** The Java package roots a jar provides classes for. */
public final class PackageFingerprint {
    private PackageFingerprint() {}

    /** The package roots of the jar at {@code jar}. */
    public static List<String> ofJar(Path jar) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            zip.stream().map(ZipEntry::getName).forEach(names::add);
        }
        return roots(names);
    }

    /** The package roots of a jar held in memory, such as a bundled {@code META-INF/jar-jar/} entry. */
    public static List<String> ofBytes(byte[] jar) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        // A zip stream reads bytes that are no archive at all as an archive without entries.
        if (names.isEmpty() && (jar.length < 2 || jar[0] != 'P' || jar[1] != 'K')) {
            throw new ZipException("not a zip archive");
        }
        return roots(names);
    }

    /** The packages of the {@code .class} entries outside META-INF/, less those inside another, sorted. */
    static List<String> roots(List<String> entryNames) {
        TreeSet<String> packages = new TreeSet<>();
        for (String name : entryNames) {
            int slash = name.lastIndexOf('/');
            if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF/")) {
                packages.add(name.substring(0, slash).replace('/', '.'));
            }
        }
        List<String> roots = new ArrayList<>();
        for (String p : packages) {
            if (roots.stream().noneMatch(r -> p.startsWith(r + "."))) {
                roots.add(p);
            }
        }
        return roots;
    }
}
