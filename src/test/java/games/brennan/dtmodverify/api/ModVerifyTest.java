/*
 * Tests the public ModVerify API: the version lookup through ModList, the tier rules of tierOf
 * with and without its carrier-approved set, and a full round trip to a RelayServer on a free
 * local port. The version test sets ModList's static mod list, so it must set the list before it
 * reads it.
 */
package games.brennan.dtmodverify.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RelayServer;

class ModVerifyTest {
    /**
     * Its SHA-1 "ok" is the one the carrier tests approve, so whether this carrier passes depends
     * only on the ids involved.
     */
    private static final FileFingerprint.Carrier APPROVED_CARRIER = new FileFingerprint.Carrier("c.jar", 1, "ok", 2);

    /**
     * Every file built here has SHA-1 "own", which no test approves, so its verdict comes only
     * from its ids, packages and carrier.
     */
    private static FileFingerprint file(List<String> ids, List<String> packages, FileFingerprint.Carrier carrier) {
        return new FileFingerprint("f.jar", 1, "own", 2, ids, packages, carrier);
    }

    @Test
    void versionComesFromTheRegisteredContainer() {
        IModFileInfo info = new IModFileInfo(new IModFile(Path.of("dtmodverify.jar"), null));
        ModList.setMods(List.of(new IModInfo("dtmodverify", "2.5.1", info)));
        // The version comes from the entry with id dtmodverify; once that id is gone from the
        // list, the result is "?".
        assertEquals("2.5.1", ModVerify.version());
        ModList.setMods(List.of(new IModInfo("other", "3.0", info)));
        assertEquals("?", ModVerify.version());
    }

    @Test
    void tierRules() {
        Set<String> approved = Set.of("ok");
        // Each id maps to its known packages; "none" has an empty set, and "ex" is made exempt on
        // the next line.
        Map<String, Set<String>> known = Map.of("a", Set.of("com.a"), "none", Set.of(), "ex", Set.of("com.ex"));
        Set<String> exempt = Set.of("ex");
        // An approved SHA-1 gives VERIFIED here, even with an empty list.
        assertEquals(Verdict.VERIFIED, ModVerify.tierOf(
                new FileFingerprint("f.jar", 1, "ok", 2, List.of()), approved, known, exempt));
        // Package com.b is not among id a's packages, so the file is SUSPECT.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(file(List.of("a"), List.of("com.b"), null), approved, known, exempt));
        // An id with an empty known set lets no package through.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(file(List.of("none"), List.of("com.b"), null), approved, known, exempt));
        // A file with no ids and no packages is SUSPECT, and so is a null file.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(file(List.of(), List.of(), null), approved, known, exempt));
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(null, approved, known, exempt));
        // An id not in known at all ("new") next to one that matches gives UNKNOWN.
        assertEquals(Verdict.UNKNOWN, ModVerify.tierOf(file(List.of("a", "new"), List.of("com.a"), null), approved, known, exempt));
        // Replacing that id with an exempt one gives PLAUSIBLE instead.
        assertEquals(Verdict.PLAUSIBLE, ModVerify.tierOf(file(List.of("a", "ex"), List.of("com.a"), null), approved, known, exempt));
    }

    @Test
    void carrierRule() {
        Set<String> approved = Set.of("ok");
        Map<String, Set<String>> known = Map.of("a", Set.of("com.a"));
        // Ids a and ex with package com.b, which a does not own, inside an approved carrier.
        FileFingerprint mismatched = file(List.of("a", "ex"), List.of("com.b"), APPROVED_CARRIER);
        // This file is VERIFIED only when ex is exempt, a is carrier-approved and the carrier's
        // SHA-1 is approved.
        assertEquals(Verdict.VERIFIED, ModVerify.tierOf(mismatched, approved, known, Set.of("ex"), Set.of("a")));
        // Without the carrier-approved set, the package mismatch makes it SUSPECT.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(mismatched, approved, known, Set.of("ex")));
        // With ex no longer exempt, it is SUSPECT even though a is carrier-approved.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(mismatched, approved, known, Set.of(), Set.of("a")));
        FileFingerprint unapprovedCarrier = mismatched.withCarrier(new FileFingerprint.Carrier("c.jar", 1, "no", 2));
        // A carrier whose SHA-1 "no" is not approved makes it SUSPECT.
        assertEquals(Verdict.SUSPECT, ModVerify.tierOf(unapprovedCarrier, approved, known, Set.of("ex"), Set.of("a")));
        FileFingerprint allExempt = file(List.of("ex"), List.of("com.b"), APPROVED_CARRIER);
        // When every id is exempt the result is PLAUSIBLE, even though the carrier is approved and
        // ex is carrier-approved.
        assertEquals(Verdict.PLAUSIBLE, ModVerify.tierOf(allExempt, approved, known, Set.of("ex"), Set.of("ex")));
    }

    @Test
    void verifyAsksTheRelay(@TempDir Path dir) throws Exception {
        // Rules for dtVersion 1.0: id a owns com.a, and b is carrier-approved although it has no
        // entry in knownPackages.
        Path approved = Files.writeString(dir.resolve("approved.json"), "{\"1.0\": {\"approvedSha1s\": [\"ok\"],"
                + " \"knownPackages\": {\"a\": [\"com.a\"]}, \"exemptIds\": [], \"carrierApprovedIds\": [\"b\"]}}");
        HttpServer relay = RelayServer.start(0, approved);
        try {
            String url = "http://127.0.0.1:" + relay.getAddress().getPort();
            FileFingerprint plausible = new FileFingerprint("a.jar", 1, "sha-a", 2, List.of("a"), List.of("com.a"));
            FileFingerprint carried = new FileFingerprint("b.jar", 1, "sha-b", 2, List.of("b"), List.of("com.b"),
                    APPROVED_CARRIER);
            List<FileFingerprint> files = List.of(plausible, carried);
            // a.jar's id and package match, so it is PLAUSIBLE. b.jar's package is unknown, but
            // its approved carrier and carrier-approved id make it VERIFIED.
            assertEquals(Map.of("sha-a", Verdict.PLAUSIBLE, "sha-b", Verdict.VERIFIED),
                    ModVerify.verify(url, "1.0", files).join().verdicts());
            // No rules exist for version 9.9, so the relay answers 404 and join throws a
            // CompletionException whose cause is the IOException.
            CompletionException e = assertThrows(CompletionException.class,
                    () -> ModVerify.verify(url, "9.9", files).join());
            assertInstanceOf(IOException.class, e.getCause());
            assertTrue(e.getCause().getMessage().contains("404"));
        } finally {
            // A delay of 0 closes the server without waiting for open exchanges, which frees the
            // port.
            relay.stop(0);
        }
    }
}
