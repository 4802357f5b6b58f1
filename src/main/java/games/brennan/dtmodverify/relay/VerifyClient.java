/*
 * Builds a JSON body holding the version string and one object per fingerprint, posts it to the
 * relay's /verify path, and turns a 200 reply into an unmodifiable map from SHA-1 to Verdict. All
 * network work is asynchronous: verify returns at once with a future, which completes with the
 * answer or fails with an IOException naming the status for any other HTTP code. An error while
 * parsing the reply also fails that future.
 */
package games.brennan.dtmodverify.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.api.Verdict;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Sends fingerprints to the verification relay and reads back a verdict per SHA-1. */
public final class VerifyClient {
    /**
     * One client serves every call, since HttpClient is built to be shared.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private VerifyClient() {}

    /** The relay's answer: each posted file's verdict, keyed by SHA-1. */
    public record VerifyAnswer(Map<String, Verdict> verdicts) {}

    /** POST {@code files} to {@code <relayBaseUrl>/verify}, without blocking the caller. */
    public static CompletableFuture<VerifyAnswer> verify(
            String relayBaseUrl, String dtVersion, List<FileFingerprint> files) {
        JsonObject body = new JsonObject();
        body.addProperty("dtVersion", dtVersion);
        JsonArray arr = new JsonArray();
        for (FileFingerprint f : files) {
            arr.add(f.toJson());
        }
        body.add("files", arr);
        // A malformed base URL makes URI.create throw here, synchronously, before any future
        // exists.
        HttpRequest request = HttpRequest.newBuilder(URI.create(relayBaseUrl + "/verify"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Only status 200 is read. A 404, for example, fails the future with "relay answered HTTP
        // 404", and join wraps that in a CompletionException.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenCompose(r -> r.statusCode() == 200
                ? CompletableFuture.completedFuture(answer(r.body()))
                : CompletableFuture.failedFuture(new IOException("relay answered HTTP " + r.statusCode())));
    }

    private static VerifyAnswer answer(String json) {
        Map<String, Verdict> verdicts = new HashMap<>();
        // Each value must be exactly one of the four Verdict names, or valueOf throws. A reply
        // with no verdicts object gives null here, and then a NullPointerException.
        JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("verdicts").entrySet()
                .forEach(e -> verdicts.put(e.getKey(), Verdict.valueOf(e.getValue().getAsString())));
        // SHA-1s the relay left out are absent, so looking them up gives null.
        return new VerifyAnswer(Map.copyOf(verdicts));
    }
}
