/*
 * Checks the scanner's hashes and PackageFingerprint's package roots against known values, then
 * runs a full ModVerify scan over jars built in a temporary folder. The jar helper zips test
 * archives in memory. The scan test registers mod files in ModList, points MODSDIR at the folder
 * and calls resetForTest. Only then does it scan and read the result with current, fileOf and the
 * scanner's own fingerprint method.
 */
package games.brennan.dtmodverify.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.api.ModVerify;
import games.brennan.dtmodverify.fingerprint.PackageFingerprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstalledFileScannerTest {
    /** A zip holding each entry, a {@code byte[]} value as its content, any other value as empty. */
    private static byte[] jar(Map<String, ?> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The TreeMap writes entries in name order, so each archive's bytes don't depend on
            // the iteration order of Map.of. The bundled gen.jar relies on this to match genBytes
            // exactly.
            for (Map.Entry<String, ?> e : new TreeMap<>(entries).entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() instanceof byte[] content) {
                    zip.write(content);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Adds one IModInfo per id, all sharing one IModFileInfo. A non-null parent marks the file as
     * found inside that parent's jar-jar.
     */
    private static IModFile file(Path path, IModFile parent, List<IModInfo> mods, String... ids) {
        IModFile file = new IModFile(path, parent);
        for (String id : ids) {
            mods.add(new IModInfo(id, "1", new IModFileInfo(file)));
        }
        return file;
    }

    @Test
    void hashesMatchTheCheckValues(@TempDir Path dir) throws IOException {
        // These are check values for the whitespace-stripping MurmurHash2. The last string holds a
        // CR, an LF, a tab and spaces, none of which the hash reads.
        Map<String, Long> murmur2 = Map.of("", 1540447798L, "a", 626045324L, "ab c\n", 1621425345L,
                "Hello, World!\r\n\tmods verify 123", 2530703360L);
        for (Map.Entry<String, Long> e : murmur2.entrySet()) {
            // Each key overwrites the same file, and the key is also the failure message.
            Path f = Files.writeString(dir.resolve("f.bin"), e.getKey());
            assertEquals(e.getValue(), InstalledFileScanner.hashes(f).murmur2(), e.getKey());
        }
        Path f = Files.writeString(dir.resolve("f.bin"), "Hello, World!\r\n\tmods verify 123");
        // The size counts all 31 bytes, whitespace included, while murmur2 covers only the
        // non-whitespace ones.
        assertEquals(new InstalledFileScanner.Hashes(31, "dfde75f9a67c4e570136c819e54764117827f3f5", 2530703360L),
                InstalledFileScanner.hashes(f));
    }

    @Test
    void packageRoots(@TempDir Path dir) throws IOException {
        // Expected roots: com.a.b folds into com.a, but com.ab stays, because a root only swallows
        // packages that follow it with a dot. org.x has no class file, module-info.class has no
        // package, and classes under META-INF/versions are skipped.
        byte[] bytes = jar(Map.of("com/a/A.class", "", "com/a/b/B.class", "", "com/ab/C.class", "", "org/x/res.txt", "",
                "module-info.class", "", "META-INF/versions/9/net/v/V.class", ""));
        assertEquals(List.of("com.a", "com.ab"), PackageFingerprint.ofJar(Files.write(dir.resolve("a.jar"), bytes)));
        // Reading the file on disk and reading the same bytes in memory must agree.
        assertEquals(List.of("com.a", "com.ab"), PackageFingerprint.ofBytes(bytes));
    }

    @Test
    void scanFingerprintsTheInstalledJars(@TempDir Path dir) throws IOException {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path generated = Files.createDirectories(dir.resolve("generated")).resolve("gen.jar");
        byte[] genBytes = jar(Map.of("com/gen/G.class", ""));
        Files.write(generated, genBytes);
        // a-wrong.jar bundles a jar under the same jar-jar name but with other bytes. The expected
        // carrier is b-bundler.jar, whose bundled copy equals the generated file.
        Files.write(mods.resolve("a-wrong.jar"), jar(Map.of("META-INF/jar-jar/gen.jar", jar(Map.of("com/x/X.class", "")))));
        Path bundler = Files.write(mods.resolve("b-bundler.jar"), jar(Map.of("META-INF/jar-jar/gen.jar", genBytes)));
        Path container = Files.write(mods.resolve("container.jar"), jar(Map.of("com/c/C.class", "")));
        Files.write(mods.resolve("exempt.jar"), jar(Map.of("com/e/E.class", "")));
        Files.writeString(mods.resolve("notes.txt"), "not a jar");

        List<IModInfo> infos = new ArrayList<>();
        // Only "other" is named exempt below, written as " OTHER ", yet the whole file is expected
        // to drop out, and fileOf("exemptmod") gives null.
        file(mods.resolve("exempt.jar"), null, infos, "exemptmod", "other");
        // A registered mod file that is no jar is expected to be left out of the result.
        file(mods.resolve("notes.txt"), null, infos, "notajar");
        IModFile c = file(container, null, infos, "container");
        // This id sits in a jar-jar file inside container.jar, so the expected fingerprint lists
        // it under container.jar, lowercased as "inner".
        file(dir.resolve("inner.jar"), c, infos, "Inner");
        // gen.jar lies outside the mods folder and is still expected in the result, with
        // b-bundler.jar as its carrier.
        file(generated, null, infos, "gen");
        ModList.setMods(infos);
        FMLPaths.MODSDIR.set(mods);
        InstalledFileScanner.resetForTest();

        ModVerify.scan(Set.of(" OTHER "));
        List<FileFingerprint> files = ModVerify.current(30_000);
        InstalledFileScanner.Hashes b = InstalledFileScanner.hashes(bundler);
        // The expected order is container.jar, then gen.jar. The carrier records b-bundler.jar's
        // own size, SHA-1 and MurmurHash2.
        assertEquals(List.of(
                InstalledFileScanner.fingerprint(container, List.of("container", "inner")),
                InstalledFileScanner.fingerprint(generated, List.of("gen"))
                        .withCarrier(new FileFingerprint.Carrier("b-bundler.jar", b.size(), b.sha1(), b.murmur2()))),
                files);
        assertEquals(List.of("com.gen"), files.get(1).packages());
        // fileOf accepts the id with spaces around it and returns the same object that the scan
        // result holds.
        assertSame(files.get(0), ModVerify.fileOf(" Inner "));
        assertNull(ModVerify.fileOf("exemptmod"));
        assertNull(ModVerify.fileOf("notajar"));
    }
}
