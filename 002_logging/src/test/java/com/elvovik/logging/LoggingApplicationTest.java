/*
 * Runs the handler against one MockWebServer that answers /token with a fixed bearer token and
 * records every other request as a transaction batch. Setup writes the settings into a temporary
 * carbon home before creating the handler by class name, so construction finds them and is
 * expected to fetch a token. Each test passes calls through GatewayCalls, then uses
 * transaction(id) to drain batches until that id appears. Transactions from every batch are cached
 * in received across tests, so a batch read while one test waits can satisfy a later test's
 * lookup.
 */
package com.elvovik.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubs.GatewayStandIn;

/** The handler, created as the gateway creates it, against a token and transaction server. */
class LoggingApplicationTest {
    static final MockWebServer server = new MockWebServer();
    /**
     * Filled by the server's dispatcher thread and read by the test thread; blocking queues let
     * the test wait with a timeout.
     */
    static final BlockingQueue<RecordedRequest> tokenRequests = new LinkedBlockingQueue<>();
    static final BlockingQueue<RecordedRequest> batches = new LinkedBlockingQueue<>();
    /**
     * Touched only from the test thread in transaction; it is never cleared, so it accumulates
     * every transaction seen by the class.
     */
    static final Map<String, JsonObject> received = new HashMap<>();
    static LoggingApplication handler;

    @BeforeAll
    static void start(@TempDir Path carbonHome) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/token")) {
                    tokenRequests.add(request);
                    // Every token request gets the same token, access-1, which transaction checks
                    // on each batch's Authorization header.
                    return new MockResponse().setBody("{\"access_token\":\"access-1\",\"expires_in\":300,"
                            + "\"refresh_expires_in\":600,\"refresh_token\":\"r\",\"token_type\":\"Bearer\","
                            + "\"not-before-policy\":0,\"session_state\":\"s\",\"scope\":\"profile\"}");
                }
                // Any path other than exactly /token, including /transactions, is treated as a
                // batch.
                batches.add(request);
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Must run before the handler is created; commonLibLogLevel=WARN is what the first test
        // checks as Level.WARNING.
        GatewayCalls.carbonHome(carbonHome, "authEndpointUrl=" + server.url("/token"),
                "transactionEndpointUrl=" + server.url("/transactions"), "clientId=client-1",
                "clientSecret=secret-1", "commonLibLogLevel=WARN", "transactionEndpointType=uap");
        // Reflective no-argument construction, as GatewayStandIn does, so the constructor itself
        // must read the settings.
        handler = (LoggingApplication) Class.forName(LoggingApplication.class.getName()).getDeclaredConstructor().newInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        server.shutdown();
    }

    /** The transaction with this id, once a batch has brought it; null when none did in time. */
    static JsonObject transaction(String id) throws InterruptedException {
        RecordedRequest batch;
        // The loop stops once the id is known or when no batch arrives within 12 seconds. A batch
        // that lacks the id just loops again, so a missing id costs 12 seconds after the last
        // batch.
        while (!received.containsKey(id) && (batch = batches.poll(12, TimeUnit.SECONDS)) != null) {
            assertEquals("Bearer access-1", batch.getHeader("Authorization"));
            for (JsonElement txn : new Gson().fromJson(batch.getBody().readUtf8(), JsonObject.class).getAsJsonArray("data")) {
                received.put(txn.getAsJsonObject().get("transaction-id").getAsString(), txn.getAsJsonObject());
            }
        }
        // Null when the id never arrived.
        return received.get(id);
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Walks a dotted path member by member, e.g. "request.connection.connection-ip" goes request,
     * then connection, then connection-ip. A missing member gives null and the next step throws
     * NullPointerException.
     */
    static String text(JsonObject object, String path) {
        JsonElement element = object;
        for (String member : path.split("\\.")) {
            element = element.getAsJsonObject().get(member);
        }
        return element.getAsString();
    }

    @Test
    void startReadsSettingsSetsLibraryLogLevelAndGetsToken() throws Exception {
        // Waits only one second, because the token request is expected to have been made already
        // during start.
        RecordedRequest tokenRequest = tokenRequests.poll(1, TimeUnit.SECONDS);
        assertNotNull(tokenRequest);
        String form = tokenRequest.getBody().readUtf8();
        assertTrue(form.contains("client_id=client-1") && form.contains("client_secret=secret-1"), form);
        assertEquals(Level.WARNING, handler.logger.getLevel());
    }

    @Test
    void apiCallIsDeliveredAsOneTransaction() throws Exception {
        GatewayStandIn.Call call = GatewayCalls.call("/orders/v1/items?limit=5",
                "application/json; charset=UTF-8", "203.0.113.7", null);
        // A value with braces and an equals sign checks that header values are base64-encoded
        // as-is, in the form "Name : base64(value)".
        call.requestHeaders.put("X-Filter", "{id=7}");
        String id = GatewayCalls.pass(handler, call);
        JsonObject txn = transaction(id);
        assertNotNull(txn, "no transaction arrived");
        assertEquals("POST", text(txn, "request.method"));
        assertEquals("api.example.com", text(txn, "request.uri-host"));
        assertEquals("/orders/v1/items?limit=5", text(txn, "request.uri-query"));
        assertEquals("https", text(txn, "request.scheme"));
        assertEquals("203.0.113.7", text(txn, "request.client-ip"));
        assertEquals("203.0.113.7", text(txn, "request.connection.connection-ip"));
        List<?> headers = new Gson().fromJson(txn.getAsJsonObject("request").get("headers"), List.class);
        assertTrue(headers.contains("Host : " + base64("api.example.com:8243")), headers.toString());
        assertTrue(headers.contains("Content-Type : " + base64("application/json; charset=UTF-8")), headers.toString());
        assertTrue(headers.contains("X-Filter : " + base64("{id=7}")), headers.toString());
        String body = "{\"item\":\"b\u00f6k\"}";
        assertEquals(base64(body), text(txn, "request.body.data"));
        // length counts UTF-8 bytes, not characters. {"item":"bök"} is 14 characters, but ö takes
        // two bytes, giving 15.
        assertEquals(body.getBytes(StandardCharsets.UTF_8).length, txn.getAsJsonObject("request")
                .getAsJsonObject("body").get("length").getAsInt());
        assertEquals("201", text(txn, "response.status-code"));
        assertEquals(base64("{\"id\":42}"), text(txn, "response.body.data"));
        assertTrue(txn.getAsJsonObject("response").get("headers").toString()
                .contains("Content-Type : " + base64("application/json")));
        assertEquals("wso2-apim-2.6.0", text(txn, "metadata.source-info.type"));
        assertEquals("apim1", text(txn, "metadata.source-info.pool-id"));
        assertEquals("2.6.0-1.1", text(txn, "metadata.source-info.version"));
    }

    @Test
    void responseRightAfterRequestCarriesRequestData() throws Exception {
        // handleResponse follows handleRequest with no pause, so the request's data must already
        // be recorded when the response is handled.
        GatewayStandIn.Call call = GatewayCalls.call("/at-once", "application/json", "203.0.113.7", null);
        Axis2MessageContext request = GatewayStandIn.request(call);
        handler.handleRequest(request);
        handler.handleResponse(GatewayStandIn.response(call, request));
        // The transaction id is the message id without the "urn:uuid:" prefix that GatewayStandIn
        // puts on it.
        JsonObject txn = transaction(request.getMessageID().replace("urn:uuid:", ""));
        assertNotNull(txn, "no transaction arrived");
        assertEquals("/at-once", text(txn, "request.uri-query"));
    }

    @Test
    void contentTypeOutsideWhitelistIsNotSent() throws Exception {
        String html = GatewayCalls.pass(handler, GatewayCalls.call("/pages", "text/html", "203.0.113.7", null));
        String json = GatewayCalls.pass(handler, GatewayCalls.call("/orders", "application/json", "203.0.113.7", null));
        assertNotNull(transaction(json));
        // Relies on the text/html call, passed first, having been sent no later than the JSON one;
        // if it had been sent, it would already be in received.
        assertFalse(received.containsKey(html));
    }

    @Test
    void clientIpIsFirstPublicForwardedAddressElseRemoteAddress() throws Exception {
        String forwarded = GatewayCalls.pass(handler, GatewayCalls.call("/ip/1", "application/json", "192.0.2.1",
                "10.0.0.4, 192.168.1.9, 172.16.5.5, 127.0.0.1, 198.51.100.23, 203.0.113.50"));
        String privateOnly = GatewayCalls.pass(handler, GatewayCalls.call("/ip/2", "application/json", "192.0.2.1",
                "10.0.0.4, 172.31.0.2"));
        String ipv6 = GatewayCalls.pass(handler, GatewayCalls.call("/ip/3", "application/json", "192.0.2.1",
                "2001:db8::7"));
        assertEquals("198.51.100.23", text(transaction(forwarded), "request.client-ip"));
        assertEquals("192.0.2.1", text(transaction(privateOnly), "request.client-ip"));
        assertNotNull(transaction(ipv6), "no transaction arrived");
        assertEquals("2001:db8::7", text(transaction(ipv6), "request.client-ip"));
    }
}
