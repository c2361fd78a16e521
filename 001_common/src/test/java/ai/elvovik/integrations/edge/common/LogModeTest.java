/*
 * Builds a connector with endpoint type log and captures every message its logger publishes. It
 * checks that a batch appears in the log as a payload line while the MockWebServer receives no
 * request, not even for a token. It then switches the same connector to uap with setConfig and
 * expects a token call and a batch post.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Endpoint type "log": payloads are logged, nothing goes over the network until "uap" is set again. */
class LogModeTest {

    @Test
    void logModeLogsPayloadAndSendsNothing() throws Exception {
        List<String> messages = new ArrayList<>();
        Logger logger = Logger.getLogger("log-mode-test");
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // LogRecord.getMessage returns the raw message, so the check below finds the
                // payload only where it is part of that string.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            ConnectorConfig config = Transactions.config(server);
            config.setTransactionEndpointType("log");
            ElvovikConnector connector = ElvovikConnector.getInstance(config, logger);

            // In log mode, initialize succeeds without a token request, because the request count
            // is still zero afterwards.
            assertTrue(connector.initialize("plugin-1.0"));
            assertTrue(connector.AddTransaction(Transactions.valid("logged-1")));
            connector.sendBatch();
            // The payload JSON must contain the transaction id exactly as Gson writes it, with no
            // spaces.
            assertTrue(messages.stream().anyMatch(m -> m.contains("payload: ") && m.contains("\"transaction-id\":\"logged-1\"")));
            // Zero means neither a token request nor a batch post reached the server.
            assertEquals(0, server.getRequestCount());

            config.setTransactionEndpointType("uap");
            assertTrue(connector.setConfig(config));
            // Queued replies are served in order: first the token for initialize, then an empty
            // 200 for the batch.
            server.enqueue(Transactions.token("access-1", 300));
            server.enqueue(new MockResponse());
            // initialize is called again so that a token is fetched now that uap needs one.
            assertTrue(connector.initialize("plugin-1.0"));
            assertTrue(connector.AddTransaction(Transactions.valid("sent-1")));
            connector.sendBatch();
            // Two requests: one token call plus one batch post.
            assertEquals(2, server.getRequestCount(), "token and batch after switching back to uap");
        }
    }
}
