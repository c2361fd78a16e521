/*
 * Shared fixtures for the connector tests. config points both URLs at one MockWebServer. valid
 * builds a transaction that passes isValid. token produces a token reply. ids and data parse a
 * recorded batch post back into its transactions. Tests mutate what valid returns, so every call
 * builds a new object graph.
 */
package ai.elvovik.integrations.edge.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Test data: configurations, valid transactions, token replies and the ids in a posted batch. */
final class Transactions {
    private Transactions() {
    }

    /** A connector configuration for a token and transaction server. */
    static ConnectorConfig config(MockWebServer server) {
        ConnectorConfig config = new ConnectorConfig();
        // Both URLs are on one server. ConnectorDeliveryTest's dispatcher tells them apart by the
        // /token path.
        config.setAuthTokenUrl(server.url("/token").toString());
        config.setTransactionEndpointUrl(server.url("/transactions").toString());
        config.setClientId("client-1");
        config.setClientSecret("secret-1");
        return config;
    }

    static ApiTransaction valid(String id, String sourceVersion, String bodyData) {
        ApiTransaction txn = new ApiTransaction();
        txn.setTransactionId(id);
        // A fixed value in epoch milliseconds. The tests only need it present; an empty timestamp
        // makes AddTransaction refuse the transaction.
        txn.setTimestamp("1765526400000");
        Request request = new Request();
        request.setMethod("GET");
        // Both addresses are non-empty because isValid checks each of them.
        request.setConnection(new Connection("198.51.100.23", "192.0.2.10"));
        // Empty lists are enough; isValid rejects only null headers.
        request.setHeaders(new ArrayList<>());
        request.setBody(body(bodyData));
        txn.setRequest(request);
        Response response = new Response();
        response.setHeaders(new ArrayList<>());
        // An empty response body still counts, because only a null body fails.
        response.setBody(body(""));
        response.setStatusCode("200");
        txn.setResponse(response);
        SourceInfo source = new SourceInfo();
        source.setType("test-gateway");
        source.setInstanceId("instance-1");
        // A null source version lets the connector fill it in from the initialize string.
        source.setVersion(sourceVersion);
        Metadata metadata = new Metadata();
        metadata.setSource(source);
        txn.setMetadata(metadata);
        return txn;
    }

    static ApiTransaction valid(String id) {
        return valid(id, null, "");
    }

    private static Body body(String data) {
        Body body = new Body();
        body.setData(data);
        // Character count, which equals the byte length only for ASCII data such as the filler
        // used in these tests.
        body.setLength(data.length());
        return body;
    }

    static MockResponse token(String accessToken, int expiresIn) {
        // Only the access token and expires_in vary. The scope pair comes last with a leading
        // comma, which TokenFailureTest removes by matching this exact text.
        return new MockResponse().setBody("{\"access_token\":\"" + accessToken + "\",\"expires_in\":" + expiresIn
                + ",\"refresh_expires_in\":600,\"refresh_token\":\"r\",\"token_type\":\"Bearer\","
                + "\"not-before-policy\":0,\"session_state\":\"s\",\"scope\":\"profile\"}");
    }

    static List<String> ids(RecordedRequest batch) {
        List<String> ids = new ArrayList<>();
        for (JsonElement txn : data(batch)) {
            ids.add(txn.getAsJsonObject().get("transaction-id").getAsString());
        }
        return ids;
    }

    static Iterable<JsonElement> data(RecordedRequest batch) {
        // The body is cloned so that reading it does not consume the recorded buffer; this lets
        // ids and data both read the same post more than once. The transactions are the "data"
        // array of the posted object.
        JsonObject payload = JsonParser.parseString(batch.getBody().clone().readUtf8()).getAsJsonObject();
        return payload.getAsJsonArray("data");
    }
}
