package com.elvovik.logging;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.synapse.core.axis2.Axis2MessageContext;

import stubs.GatewayStandIn;

/** Test helpers: the handler's settings under a carbon home, and API calls passed as the gateway does. */
final class GatewayCalls {
    private GatewayCalls() {
    }

    /** Writes repository/conf/elvovik.properties under dir and makes dir the carbon home. */
    static void carbonHome(Path dir, String... properties) throws Exception {
        Path conf = Files.createDirectories(dir.resolve("repository/conf"));
        Files.write(conf.resolve("elvovik.properties"), Arrays.asList(properties));
        // A system property, so it stays set for later tests in the same JVM.
        System.setProperty("carbon.home", dir.toString());
    }

    static GatewayStandIn.Call call(String path, String contentType, String remoteAddr, String forwardedFor) {
        GatewayStandIn.Call call = new GatewayStandIn.Call();
        call.api = "orders";
        call.method = "POST";
        call.path = path;
        call.remoteAddr = remoteAddr;
        call.https = true;
        call.requestHeaders = new HashMap<>();
        call.requestHeaders.put("Host", "api.example.com:8243");
        call.requestHeaders.put("Content-Type", contentType);
        if (forwardedFor != null) {
            call.requestHeaders.put("X-Forwarded-For", forwardedFor);
        }
        // The non-ASCII character makes the body's byte length differ from its character length.
        call.requestBody = "{\"item\":\"b\u00f6k\"}";
        call.status = 201;
        call.responseHeaders = new HashMap<>();
        call.responseHeaders.put("Content-Type", "application/json");
        call.responseBody = "{\"id\":42}";
        return call;
    }

    /** Passes the call through the handler and returns the transaction id it should get. */
    static String pass(LoggingApplication handler, GatewayStandIn.Call call) throws Exception {
        Axis2MessageContext request = GatewayStandIn.request(call);
        handler.handleRequest(request);
        // Keeps the request and the response apart in time, as in a real round trip.
        Thread.sleep(GatewayStandIn.ROUND_TRIP_MILLIS);
        handler.handleResponse(GatewayStandIn.response(call, request));
        // The message id has a "urn:uuid:" prefix; the transaction id is the id without it.
        return request.getMessageID().replace("urn:uuid:", "");
    }
}
