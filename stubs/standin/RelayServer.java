// Stand-in for the verification relay server: answers POST /verify from a local approved.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import games.brennan.dtmodverify.api.FileFingerprint;
import games.brennan.dtmodverify.api.ModVerify;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Arguments: {@code <port> <approved.json>}. Listens on 127.0.0.1 only. */
public final class RelayServer {
    private RelayServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("relay stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the relay on {@code port} (0 = a free one). */
    public static HttpServer start(int port, Path approvedJson) throws IOException {
        JsonObject approved = JsonParser.parseString(Files.readString(approvedJson)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/verify", exchange -> {
            try (exchange) {
                handle(exchange, approved);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonObject approved) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        JsonObject body = JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject rules = approved.getAsJsonObject(body.get("dtVersion").getAsString());
        if (rules == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Map<String, Set<String>> known = new HashMap<>();
        rules.getAsJsonObject("knownPackages").entrySet().forEach(e -> known.put(e.getKey(), set(e.getValue())));
        Set<String> approvedSha1s = set(rules.get("approvedSha1s"));
        Set<String> exemptIds = set(rules.get("exemptIds"));
        Set<String> carrierApprovedIds = set(rules.get("carrierApprovedIds"));
        JsonObject verdicts = new JsonObject();
        for (JsonElement e : body.getAsJsonArray("files")) {
            FileFingerprint f = fingerprint(e.getAsJsonObject());
            verdicts.addProperty(f.sha1(),
                    ModVerify.tierOf(f, approvedSha1s, known, exemptIds, carrierApprovedIds).name());
        }
        JsonObject answer = new JsonObject();
        answer.add("verdicts", verdicts);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }

    private static FileFingerprint fingerprint(JsonObject o) {
        FileFingerprint f = new FileFingerprint(o.get("fileName").getAsString(), o.get("size").getAsLong(),
                o.get("sha1").getAsString(), o.get("murmur2").getAsLong(), list(o.get("modIds")),
                list(o.get("packages")));
        JsonObject c = o.getAsJsonObject("carrier");
        return c == null ? f : f.withCarrier(new FileFingerprint.Carrier(c.get("fileName").getAsString(),
                c.get("size").getAsLong(), c.get("sha1").getAsString(), c.get("murmur2").getAsLong()));
    }

    private static List<String> list(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array.getAsJsonArray()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static Set<String> set(JsonElement array) {
        return new HashSet<>(list(array));
    }
}
