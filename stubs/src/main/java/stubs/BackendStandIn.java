// Stand-in for the transaction backend and its OAuth2 token service, which can't be had here:
// a small HTTP server on this machine that issues client-credentials tokens and takes batches.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendStandIn {
    static final int EXPIRES_IN_SECONDS = 300;

    private final String clientId;
    private final String clientSecret;
    /** Issued access tokens and the time, in milliseconds, at which each expires. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    BackendStandIn(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Usage: BackendStandIn PORT CLIENT_ID CLIENT_SECRET */
    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args[1], args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/token", backend::token);
        server.createContext("/transactions", backend::transactions);
        server.start();
        System.out.println("token URL: http://127.0.0.1:" + args[0] + "/token, transaction URL: http://127.0.0.1:" + args[0] + "/transactions");
    }

    void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        // Client credentials are read only from the form body. The Authorization header is ignored
        // here, whereas an RFC 6749 token endpoint must also accept a client password sent with
        // HTTP Basic authentication, so a client that sends it only that way gets 401 from this
        // stub.
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            reply(exchange, 401, "{\"error\":\"unauthorized_client\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", accessToken);
        token.addProperty("expires_in", EXPIRES_IN_SECONDS);
        token.addProperty("refresh_expires_in", 2 * EXPIRES_IN_SECONDS);
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("token_type", "Bearer");
        token.addProperty("not-before-policy", 0);
        token.addProperty("session_state", UUID.randomUUID().toString());
        token.addProperty("scope", form.getOrDefault("scope", "profile"));
        reply(exchange, 200, token.toString());
    }

    void transactions(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = authorization != null && authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring("Bearer ".length())) : null;
        if (!"POST".equals(exchange.getRequestMethod()) || expiry == null || expiry < System.currentTimeMillis()) {
            reply(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        JsonElement batch;
        try {
            batch = JsonParser.parseString(read(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            batch = null;
        }
        if (batch == null || !batch.isJsonObject() || !batch.getAsJsonObject().has("data")
                || !batch.getAsJsonObject().get("data").isJsonArray()) {
            reply(exchange, 400, "{\"error\":\"a JSON object with a data array is expected\"}");
            return;
        }
        for (JsonElement txn : batch.getAsJsonObject().getAsJsonArray("data")) {
            System.out.println("transaction " + text(txn, "transaction-id")
                    + " " + text(txn, "request", "method") + " " + text(txn, "request", "uri-host")
                    + " status " + text(txn, "response", "status-code")
                    + " source " + text(txn, "metadata", "source-info", "type"));
        }
        System.out.flush();
        reply(exchange, 200, "{}");
    }

    /** The text at the given path of members, "-" where it is missing. */
    private static String text(JsonElement element, String... path) {
        for (String member : path) {
            element = element != null && element.isJsonObject() ? element.getAsJsonObject().get(member) : null;
        }
        return element == null || !element.isJsonPrimitive() ? "-" : element.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
