package games.brennan.dtmodverify.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * One installed mod file, fingerprinted: size, SHA-1 and CurseForge Murmur2
 * hashes, the mod ids it provides, its package roots and, for a generated
 * file, the jar that bundles it.
 */
public record FileFingerprint(
        /** Bare file name, no path. */
        String fileName,
        long size,
        /** Lowercase hex SHA-1. */
        String sha1,
        /** CurseForge fingerprint (Murmur2 over the whitespace-stripped bytes). */
        long murmur2,
        /** Every mod id resolved to this file. */
        List<String> modIds,
        /**
         * Java package roots this file provides classes for. Empty when the
         * packages could not be read.
         */
        List<String> packages,
        /**
         * The bundling archive this file is a generated artifact of, or null.
         * When non-null, tiering treats this file as approved once the carrier
         * is approved and covers every id this file declares.
         */
        Carrier carrier
) {
    /** The bundling parent of a generated file. */
    public record Carrier(String fileName, long size, String sha1, long murmur2) {
        /**
         * Only the identity fields, with the same keys as the file's own first four. A carrier
         * holds no ids or packages.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("sha1", sha1);
            o.addProperty("murmur2", murmur2);
            o.addProperty("size", size);
            o.addProperty("fileName", fileName);
            return o;
        }
    }

    public FileFingerprint {
        // List.copyOf keeps the record immutable, and it throws on a null modIds list or a null
        // id. Callers must always pass a list.
        modIds = List.copyOf(modIds);
        // A null packages list becomes empty, so "unreadable packages" and "no packages" look the
        // same to tiering.
        packages = packages == null ? List.of() : List.copyOf(packages);
    }

    /** Without package data and without a carrier. */
    public FileFingerprint(String fileName, long size, String sha1, long murmur2, List<String> modIds) {
        this(fileName, size, sha1, murmur2, modIds, List.of(), null);
    }

    /** Without a carrier (a self-contained file). */
    public FileFingerprint(
            String fileName, long size, String sha1, long murmur2, List<String> modIds, List<String> packages) {
        this(fileName, size, sha1, murmur2, modIds, packages, null);
    }

    /** This file with its bundling parent recorded. */
    public FileFingerprint withCarrier(Carrier carrier) {
        return new FileFingerprint(fileName, size, sha1, murmur2, modIds, packages, carrier);
    }

    /** Carrier SHA-1, or null when this file is self-contained. */
    public String carrierSha1() {
        return carrier == null ? null : carrier.sha1();
    }

    /** The JSON form of this fingerprint. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("sha1", sha1);
        o.addProperty("murmur2", murmur2);
        o.addProperty("size", size);
        o.addProperty("fileName", fileName);
        JsonArray ids = new JsonArray();
        for (String id : modIds) {
            ids.add(id);
        }
        o.add("modIds", ids);
        JsonArray pk = new JsonArray();
        for (String p : packages) {
            pk.add(p);
        }
        o.add("packages", pk);
        // Self-contained files omit the "carrier" key entirely rather than writing null.
        if (carrier != null) {
            o.add("carrier", carrier.toJson());
        }
        return o;
    }

    /** A one-line human description. */
    public String display() {
        // For example, "a.jar (x, y)". A file with no ids shows as "a.jar ()".
        return fileName + " (" + String.join(", ", modIds) + ")";
    }
}
