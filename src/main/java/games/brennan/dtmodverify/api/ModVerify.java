package games.brennan.dtmodverify.api;

import games.brennan.dtmodverify.relay.VerifyClient;
import games.brennan.dtmodverify.scan.InstalledFileScanner;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.ModList;

/**
 * DtModVerify's public surface: installed-file identification and the verify
 * rules, exposed for other mods.
 */
public final class ModVerify {
    private ModVerify() {}

    /**
     * Fingerprint every installed non-exempt mod file, off the game thread.
     * Idempotent.
     */
    public static CompletableFuture<List<FileFingerprint>> scan(Set<String> exemptIds) {
        // Only the first call's exemptions count. Later calls return the same future.
        return InstalledFileScanner.scan(exemptIds);
    }

    /** The finished scan, waiting at most {@code timeoutMs}; 0 = no wait. Empty when not available. */
    public static List<FileFingerprint> current(long timeoutMs) {
        // This never throws. A timeout, a failure or an unstarted scan all give an empty list.
        return InstalledFileScanner.current(timeoutMs);
    }

    /** Whether the scan has finished. */
    public static boolean isDone() {
        return InstalledFileScanner.isDone();
    }

    /** The fingerprint of the file providing {@code modId}, or null. */
    public static FileFingerprint fileOf(String modId) {
        // This returns null until the scan has finished. The id is trimmed and lowercased before
        // matching.
        return InstalledFileScanner.fileOf(modId);
    }

    /**
     * One installed file's verdict — see {@link FileVerdicts}.
     * {@code knownPackages} maps mod ids to the packages a known build provides.
     */
    public static Verdict tierOf(
            FileFingerprint f,
            Set<String> approvedSha1s,
            Map<String, Set<String>> knownPackages,
            Set<String> exemptIds) {
        // No carrier ids are passed here, so generated files can only verify by their own hash.
        return FileVerdicts.tierOf(f, approvedSha1s, knownPackages, exemptIds);
    }

    /** {@link #tierOf(FileFingerprint, Set, Map, Set)} with the carrier rule; see {@link FileVerdicts}. */
    public static Verdict tierOf(
            FileFingerprint f,
            Set<String> approvedSha1s,
            Map<String, Set<String>> knownPackages,
            Set<String> exemptIds,
            Set<String> carrierApprovedIds) {
        return FileVerdicts.tierOf(f, approvedSha1s, knownPackages, exemptIds, carrierApprovedIds);
    }

    /** Send a fingerprint set to the relay for verification. */
    public static CompletableFuture<VerifyClient.VerifyAnswer> verify(
            String relayBaseUrl, String dtVersion, List<FileFingerprint> files) {
        return VerifyClient.verify(relayBaseUrl, dtVersion, files);
    }

    /** The running DtModVerify version for display, {@code "?"} when unreadable. */
    public static String version() {
        try {
            // The id must match this mod's own mods.toml id, or this always yields "?".
            return ModList.get().getModContainerById("dtmodverify")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (Throwable t) {
            // Any failure, including an Error, collapses to "?" so display code never sees an
            // exception.
            return "?";
        }
    }
}
