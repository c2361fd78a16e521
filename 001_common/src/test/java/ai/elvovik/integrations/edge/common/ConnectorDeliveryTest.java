/*
 * Runs one shared connector against a MockWebServer in a fixed order, because each test builds on
 * state left by the previous one. That state includes the token fetched in the first test, the
 * batch and size settings changed and then restored, the token capture time set in the refresh
 * test, and the final shutdown. The dispatcher answers /token with numbered access tokens and
 * records every other request as a batch. Tests then read what the connector posted from the two
 * queues.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonElement;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** One connector against a token and transaction server, as an edge plug-in uses it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorDeliveryTest {
    /**
     * Static, because the ordered tests share one server and one connector for the whole class.
     */
    static final MockWebServer server = new MockWebServer();
    /**
     * Filled by the dispatcher on the server's threads and drained by the tests. A blocking poll
     * lets a test wait for the connector's timer.
     */
    static final BlockingQueue<RecordedRequest> tokenRequests = new LinkedBlockingQueue<>();
    static final BlockingQueue<RecordedRequest> batches = new LinkedBlockingQueue<>();
    /**
     * Numbers the access tokens, so the first reply is access-1 and the next is access-2. Tests
     * can then tell which token a batch carried.
     */
    static final AtomicInteger tokensIssued = new AtomicInteger();
    static ElvovikConnector connector;

    @BeforeAll
    static void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Token calls go to /token, as Transactions.config sets it up. Anything else is a
                // transaction post.
                if (request.getPath().equals("/token")) {
                    tokenRequests.add(request);
                    // The 300-second lifetime is what the refresh test's 85% threshold is measured
                    // against.
                    return Transactions.token("access-" + tokensIssued.incrementAndGet(), 300);
                }
                batches.add(request);
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Only built here; the first ordered test calls initialize.
        connector = ElvovikConnector.getInstance(Transactions.config(server), Logger.getLogger("delivery-test"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.shutdown();
    }

    @BeforeEach
    void clearBatches() {
        batches.clear();
    }

    /** The ids of the next batches posted, until count ids have come or the timer's time is over. */
    static List<String> sentIds(int count) throws InterruptedException {
        List<String> ids = new ArrayList<>();
        RecordedRequest batch;
        // Each poll waits up to 12 seconds so the connector's timer has room to fire. One batch
        // can carry several ids, so the list may end up longer than count.
        while (ids.size() < count && (batch = batches.poll(12, TimeUnit.SECONDS)) != null) {
            ids.addAll(Transactions.ids(batch));
        }
        return ids;
    }

    @Test
    @Order(1)
    void initializeFetchesTokenWithClientCredentials() throws Exception {
        // The string passed to initialize later shows up as the prefix of a null source version,
        // for example "plugin-1.0-1.1".
        assertTrue(connector.initialize("plugin-1.0"));
        RecordedRequest tokenRequest = tokenRequests.poll(1, TimeUnit.SECONDS);
        assertNotNull(tokenRequest);
        assertEquals("POST", tokenRequest.getMethod());
        // Only the prefix is checked, so parameters such as a charset may follow the media type.
        assertTrue(tokenRequest.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The form fields are compared as a set, so their order in the body does not matter. None
        // of these values contain characters that URL encoding would change.
        List<String> form = Arrays.asList(tokenRequest.getBody().readUtf8().split("&"));
        assertTrue(form.containsAll(Arrays.asList("grant_type=client_credentials", "client_id=client-1",
                "client_secret=secret-1")), form.toString());
    }

    @Test
    @Order(2)
    void timerDeliversAddedTransactionsWithBearerToken() throws Exception {
        ApiTransaction added = Transactions.valid("timer-1");
        // A non-default port checks that connection-port survives serialization into the posted
        // JSON.
        added.getRequest().connection.setConnectionPort(50000);
        assertTrue(connector.AddTransaction(added));
        // sendBatch is not called here, so only the timer can deliver. A null after 12 seconds
        // means the timer never sent anything.
        RecordedRequest batch = batches.poll(12, TimeUnit.SECONDS);
        assertNotNull(batch, "the timer sent nothing");
        assertEquals("/transactions", batch.getPath());
        // access-1 is the token fetched by the initialize test.
        assertEquals("Bearer access-1", batch.getHeader("Authorization"));
        JsonElement txn = Transactions.data(batch).iterator().next();
        assertEquals("timer-1", txn.getAsJsonObject().get("transaction-id").getAsString());
        // The source version was null, so the connector sets it to the initialize string, then a
        // hyphen, then library version 1.1.
        assertEquals("plugin-1.0-1.1", txn.getAsJsonObject().getAsJsonObject("metadata")
                .getAsJsonObject("source-info").get("version").getAsString());
        assertTrue(txn.getAsJsonObject().get("txnLatency").getAsLong() > 0);
        assertEquals(50000, txn.getAsJsonObject().getAsJsonObject("request").getAsJsonObject("connection")
                .get("connection-port").getAsInt());
    }

    @Test
    @Order(3)
    void statsCountWhatIsReceivedSentAndPending() throws Exception {
        // Counters are cumulative across the ordered tests, so received, sent and batches are
        // compared against this snapshot. Pending and discarded are compared as absolute values.
        ConnectorStats before = connector.getStats();
        assertTrue(connector.AddTransaction(Transactions.valid("stats-1")));
        assertEquals(before.getTransReceived() + 1, connector.getStats().getTransReceived());
        // Exactly 1, because the timer already delivered the earlier test's transaction.
        assertEquals(1, connector.getStats().getTransPending());
        assertEquals(Collections.singletonList("stats-1"), sentIds(1));
        ConnectorStats after = connector.getStats();
        assertEquals(before.getTransSent() + 1, after.getTransSent());
        assertEquals(before.getTransBatchesSent() + 1, after.getTransBatchesSent());
        assertEquals(0, after.getTransPending());
        assertEquals(0, after.getTransDiscarded());
        assertTrue(after.getTransAverageSize() > 0);
    }

    @Test
    @Order(4)
    void rejectsInvalidTransactionsAndSuffixesSourceVersionOnce() {
        // Both null and a transaction with an empty timestamp are refused.
        assertFalse(connector.AddTransaction(null));
        ApiTransaction invalid = Transactions.valid("invalid-1");
        invalid.setTimestamp("");
        assertFalse(connector.AddTransaction(invalid));

        // Source version "gw-3" with an empty body.
        ApiTransaction txn = Transactions.valid("version-1", "gw-3", "");
        assertTrue(connector.AddTransaction(txn));
        // The same object is added twice, yet the suffix appears once: "gw-3-1.1", not
        // "gw-3-1.1-1.1". Both adds stay pending into the next test.
        assertTrue(connector.AddTransaction(txn));
        assertEquals("gw-3-1.1", txn.getMetadata().getSource().getVersion());
    }

    @Test
    @Order(5)
    void fullBatchIsSentAtOnce() throws Exception {
        // Posts the two pending adds from the previous test before the clear, so the batch of two
        // below starts from an empty queue.
        connector.sendBatch();
        batches.clear();
        ConnectorConfig config = connector.getConfig();
        config.setBatchSize(2);
        // setConfig applies batch size 2 to the running connector.
        assertTrue(connector.setConfig(config));
        for (String id : new String[]{"full-1", "full-2", "full-3"}) {
            assertTrue(connector.AddTransaction(Transactions.valid(id)));
        }
        // A zero timeout means the post must already exist when AddTransaction returns. Adding
        // full-3 finds the first batch holding full-1 and full-2, so that batch is sent during the
        // add, and full-3 opens a new batch.
        RecordedRequest batch = batches.poll(0, TimeUnit.SECONDS);
        assertNotNull(batch, "the full batch waited for the timer");
        assertEquals(Arrays.asList("full-1", "full-2"), Transactions.ids(batch));
        assertEquals(Collections.singletonList("full-3"), sentIds(1));
        // Restores the default so that later tests batch normally.
        config.setBatchSize(ElvovikConnector.defaultQueueSize);
        connector.setConfig(config);
    }

    @Test
    @Order(6)
    void oversizedBatchIsSplitAndOversizedTransactionDropped() throws Exception {
        ApiTransaction small = Transactions.valid("split-1");
        // Measures the serialized length of a one-transaction batch, which is used to size the
        // limit below.
        int single = connector.serializeBatch(Collections.singletonList(small), 0, 0).length();
        ConnectorConfig config = connector.getConfig();
        // The limit is 1.5 times one transaction. If single were 400, the limit would be 600: one
        // small transaction fits but two do not, so each post carries one. split-big's
        // 1600-character body exceeds the limit alone, so it is dropped.
        config.setMaxMessageSize(single + single / 2);
        connector.setConfig(config);
        char[] big = new char[4 * single];
        Arrays.fill(big, 'x');
        assertTrue(connector.AddTransaction(small));
        assertTrue(connector.AddTransaction(Transactions.valid("split-big", null, new String(big))));
        assertTrue(connector.AddTransaction(Transactions.valid("split-3")));
        connector.sendBatch();
        List<String> ids = new ArrayList<>();
        // Collects posts until none arrives for one second.
        for (RecordedRequest batch; (batch = batches.poll(1, TimeUnit.SECONDS)) != null; ) {
            assertEquals(1, Transactions.ids(batch).size());
            ids.addAll(Transactions.ids(batch));
        }
        // Order is kept, and the oversized transaction is absent.
        assertEquals(Arrays.asList("split-1", "split-3"), ids);
        config.setMaxMessageSize(ElvovikConnector.defaultUapMaxSize);
        connector.setConfig(config);
    }

    @Test
    @Order(7)
    void tokenIsFetchedAgainAfter85PercentOfItsLifetime() throws Exception {
        tokenRequests.clear();
        // The token lifetime is 300 seconds, so 85% is 255 seconds. A token captured 250 seconds
        // ago is still used (access-1) and no token request is made.
        connector.tokenCapturedTimeInSec = Instant.now().getEpochSecond() - 250;
        assertTrue(connector.AddTransaction(Transactions.valid("refresh-1")));
        connector.sendBatch();
        assertEquals("Bearer access-1", batches.poll(1, TimeUnit.SECONDS).getHeader("Authorization"));
        assertTrue(tokenRequests.isEmpty());

        // A token captured 256 seconds ago passes 255 seconds. The send first fetches access-2,
        // making exactly one token request.
        connector.tokenCapturedTimeInSec = Instant.now().getEpochSecond() - 256;
        assertTrue(connector.AddTransaction(Transactions.valid("refresh-2")));
        connector.sendBatch();
        assertEquals("Bearer access-2", batches.poll(1, TimeUnit.SECONDS).getHeader("Authorization"));
        assertEquals(1, tokenRequests.size());
    }

    @Test
    @Order(8)
    void shutdownStopsTimerDropsPendingAndRefusesNew() {
        // pending-1 stays queued, so the zero pending count after shutdown shows it was dropped
        // rather than sent.
        assertTrue(connector.AddTransaction(Transactions.valid("pending-1")));
        assertTrue(connector.shutdown());
        // A null TimerService.timer shows the timer was stopped.
        assertNull(TimerService.timer);
        assertEquals(0, connector.getStats().getTransPending());
        // After shutdown, AddTransaction refuses new transactions.
        assertFalse(connector.AddTransaction(Transactions.valid("late-1")));
    }
}
