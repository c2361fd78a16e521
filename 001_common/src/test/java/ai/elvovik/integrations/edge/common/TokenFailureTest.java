/*
 * Queues two bad token replies: a 401, and an OK body that lacks the scope field. Each of two
 * initialize calls consumes one reply and fails. A connector left without a token then refuses
 * AddTransaction.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** A connector that gets no usable token is not ready. */
class TokenFailureTest {

    @Test
    void tokenReplyThatIsNotOkOrLacksAFieldFailsInitialize() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(401));
            // Builds the no-scope reply by cutting the scope pair out of the standard reply's
            // text. This depends on that exact text in Transactions.token.
            String noScope = Transactions.token("access-1", 300).getBody().readUtf8().replace(",\"scope\":\"profile\"", "");
            server.enqueue(new MockResponse().setBody(noScope));
            server.start();
            ConnectorConfig config = Transactions.config(server);
            ElvovikConnector connector = ElvovikConnector.getInstance(config, Logger.getLogger("token-test"));

            assertFalse(connector.initialize("plugin-1.0"));
            // The second initialize gets the second queued reply.
            assertFalse(connector.initialize("plugin-1.0"));
            assertFalse(connector.AddTransaction(Transactions.valid("t-1")));
        }
    }
}
