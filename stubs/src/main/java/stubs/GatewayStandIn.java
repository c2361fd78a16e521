// Stand-in for the gateway's part, which can't be had here: it creates an API handler by class
// name, as the gateway does, and passes API calls from a JSON file through handleRequest and
// handleResponse on message contexts built as the gateway's Synapse builds them.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.synapse.commons.json.JsonUtil;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.rest.Handler;

import com.google.gson.Gson;

public class GatewayStandIn {
    /** Stands for the backend's round trip between a request and its response. */
    public static final long ROUND_TRIP_MILLIS = 200;
    /** The connector's batch interval, with a margin, so that its timer sends what is queued. */
    static final long BATCH_WAIT_MILLIS = 7000;

    /** One API call of the calls file. */
    public static class Call {
        public String api;
        public String method;
        public String path;
        public String remoteAddr;
        public boolean https;
        public Map<String, String> requestHeaders;
        public String requestBody;
        public int status;
        public Map<String, String> responseHeaders;
        public String responseBody;
    }

    /** Usage: GatewayStandIn HANDLER_CLASS CALLS_FILE */
    public static void main(String[] args) throws Exception {
        Handler handler = (Handler) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Call[] calls;
        try (Reader reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            calls = new Gson().fromJson(reader, Call[].class);
        }
        for (Call call : calls) {
            Axis2MessageContext request = request(call);
            handler.handleRequest(request);
            Thread.sleep(ROUND_TRIP_MILLIS);
            handler.handleResponse(response(call, request));
            System.out.println("passed " + call.method + " " + call.path + " -> " + call.status);
        }
        Thread.sleep(BATCH_WAIT_MILLIS);
        System.exit(0);
    }

    /** The request as the gateway hands it to an API handler. */
    public static Axis2MessageContext request(Call call) throws Exception {
        MessageContext axis2 = axis2Context(call.requestHeaders, call.requestBody);
        axis2.setMessageID("urn:uuid:" + UUID.randomUUID());
        axis2.setProperty("HTTP_METHOD", call.method);
        axis2.setProperty("REMOTE_ADDR", call.remoteAddr);
        axis2.setProperty("TransportInURL", call.path);
        if (call.https) {
            axis2.setProperty("axis2-sslprotocol", "https");
        }
        Axis2MessageContext synapse = new Axis2MessageContext(axis2, null, null);
        synapse.setProperty("SYNAPSE_REST_API", call.api);
        synapse.setProperty("REST_FULL_REQUEST_PATH", call.path);
        return synapse;
    }

    /** The response to a request: a new context that carries every property of the request's. */
    public static Axis2MessageContext response(Call call, Axis2MessageContext request) throws Exception {
        MessageContext axis2 = axis2Context(call.responseHeaders, call.responseBody);
        axis2.setProperty("HTTP_SC", call.status);
        Axis2MessageContext synapse = new Axis2MessageContext(axis2, null, null);
        for (Object key : request.getPropertyKeySet()) {
            synapse.setProperty((String) key, request.getProperty((String) key));
        }
        return synapse;
    }

    private static MessageContext axis2Context(Map<String, String> headers, String body) throws Exception {
        MessageContext axis2 = new MessageContext();
        axis2.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        Map<String, String> transportHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            transportHeaders.putAll(headers);
        }
        axis2.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
        if (body != null) {
            axis2.setProperty(JsonUtil.PAYLOAD_STREAM, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        }
        return axis2;
    }
}
