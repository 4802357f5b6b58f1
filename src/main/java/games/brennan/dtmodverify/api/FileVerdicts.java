package games.brennan.dtmodverify.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The local hash tier of an installed file, computed without a network.
 */
public final class FileVerdicts {
    private FileVerdicts() {}

    /**
     * The tier of one installed file: VERIFIED by hash, else SUSPECT if any
     * non-exempt id it provides has known packages that the file does not
     * match, else UNKNOWN if some id has no known packages, else PLAUSIBLE.
     * A null file or one without mod ids is SUSPECT.
     *
     * @param approvedSha1s  the approved SHA-1 set
     * @param knownPackages  id → the packages a known build provides
     * @param exemptIds      ids that are not judged
     */
    public static Verdict tierOf(
            FileFingerprint f,
            Set<String> approvedSha1s,
            Map<String, Set<String>> knownPackages,
            Set<String> exemptIds) {
        // With an empty set, no id can be carrier-approved, so the carrier rule never applies.
        return tierOf(f, approvedSha1s, knownPackages, exemptIds, Set.of());
    }

    /**
     * {@link #tierOf(FileFingerprint, Set, Map, Set)} extended with the carrier
     * rule: a file whose own SHA-1 is not approved is still VERIFIED when its
     * carrier's SHA-1 is approved and every non-exempt id it declares (at least
     * one) is in {@code carrierApprovedIds}.
     */
    public static Verdict tierOf(
            FileFingerprint f,
            Set<String> approvedSha1s,
            Map<String, Set<String>> knownPackages,
            Set<String> exemptIds,
            Set<String> carrierApprovedIds) {
        // An approved own hash wins before anything else, even for a file with no mod ids.
        if (f != null && f.sha1() != null && approvedSha1s.contains(f.sha1())) {
            return Verdict.VERIFIED;
        }
        if (f != null && !f.modIds().isEmpty()) {
            // The carrier check runs before the package check, so a package mismatch cannot
            // downgrade a carrier-approved file.
            if (carrierVerified(f, approvedSha1s, exemptIds, carrierApprovedIds)) {
                return Verdict.VERIFIED;
            }
            Set<String> jar = Set.copyOf(f.packages());
            boolean unknown = false;
            for (String id : f.modIds()) {
                if (exemptIds.contains(id)) {
                    continue;
                }
                Set<String> known = knownPackages.get(id);
                if (known == null) {
                    unknown = true;
                } else if (known.isEmpty() ? !jar.isEmpty() : Collections.disjoint(jar, known)) {
                    // This returns at the first mismatching id, even if an earlier id was unknown.
                    return Verdict.SUSPECT;
                }
            }
            return unknown ? Verdict.UNKNOWN : Verdict.PLAUSIBLE;
        }
        return Verdict.SUSPECT;
    }

    /**
     * The carrier clause, in isolation: the file has a carrier, that carrier
     * is approved, and every non-exempt id it declares (at least one) is in
     * {@code carrierApprovedIds}. Package facts never enter the rule.
     */
    static boolean carrierVerified(
            FileFingerprint f, Set<String> approvedSha1s, Set<String> exemptIds, Set<String> carrierApprovedIds) {
        // A null carrierApprovedIds turns the carrier rule off.
        if (f.carrier() == null || f.carrier().sha1() == null || carrierApprovedIds == null) {
            return false;
        }
        if (!approvedSha1s.contains(f.carrier().sha1())) {
            return false;
        }
        boolean any = false;
        for (String id : f.modIds()) {
            if (exemptIds.contains(id)) {
                continue;
            }
            if (!carrierApprovedIds.contains(id)) {
                return false;
            }
            any = true;
        }
        // This is false when every id is exempt, so an all-exempt file is never carrier-verified.
        return any;
    }
}
