// Stand-in for the NeoForge host and a calling mod: registers mod files, constructs the mod, uses its API.
package standin;

import games.brennan.dtmodverify.DtModVerify;
import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.api.ModVerify;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/** Arguments: {@code <modsDir> <relayBaseUrl> <dtVersion> <exemptIds comma-separated, or -> <path>=<id>[,<id>…] …}. */
public final class ExampleHost {
    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        FMLPaths.MODSDIR.set(Path.of(args[0]));
        List<IModInfo> mods = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String arg : Arrays.copyOfRange(args, 4, args.length)) {
            int eq = arg.lastIndexOf('=');
            IModFileInfo file = new IModFileInfo(new IModFile(Path.of(arg.substring(0, eq)), null));
            for (String id : arg.substring(eq + 1).split(",")) {
                // Every mod gets version 1 here, while NeoForge reads each mod's version from its
                // metadata.
                mods.add(new IModInfo(id, "1", file));
                ids.add(id);
            }
        }
        mods.add(self());
        ModList.setMods(mods);
        // Constructed directly here, while NeoForge finds the class through its @Mod annotation
        // and builds it reflectively.
        new DtModVerify();

        // A calling mod.
        ModVerify.scan(args[3].equals("-") ? Set.of() : Set.of(args[3].split(",")));
        List<FileFingerprint> files = ModVerify.current(60_000);
        for (FileFingerprint f : files) {
            System.out.printf("%s%n  size %d%n  sha1 %s%n  murmur2 %d%n  packages %s%n  carrier %s%n",
                    f.display(), f.size(), f.sha1(), f.murmur2(), f.packages(), f.carrier());
        }
        for (String id : ids) {
            FileFingerprint f = ModVerify.fileOf(id);
            System.out.println("fileOf(" + id + ") = " + (f == null ? null : f.display()));
        }
        try {
            var answer = ModVerify.verify(args[1], args[2], files).join();
            for (FileFingerprint f : files) {
                System.out.println("verdict " + f.fileName() + ": " + answer.verdicts().get(f.sha1()));
            }
        } catch (Exception e) {
            System.out.println("verify failed: " + (e.getCause() == null ? e : e.getCause()));
        }
        System.out.println("version " + ModVerify.version());
    }

    /** dtmodverify itself, as its neoforge.mods.toml declares it, from where its classes come from. */
    private static IModInfo self() throws Exception {
        String toml;
        try (InputStream in = DtModVerify.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path from = Path.of(DtModVerify.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new IModInfo(value(toml, "modId"), value(toml, "version"), new IModFileInfo(new IModFile(from, null)));
    }

    private static String value(String toml, String key) {
        // Takes the first quoted value of the key anywhere in the file, while NeoForge parses the
        // TOML and reads each [[mods]] table.
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : null;
    }
}
