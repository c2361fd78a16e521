/*
 * Checks that with transactionEndpointType set to Log the handler writes each transaction to its
 * logger and posts nothing. A capturing JUL handler is attached to the handler class's logger, one
 * call is passed through a freshly built handler, and the test polls the captured messages for up
 * to 12 seconds. It then asserts that the mock server saw no request at all.
 */
package com.elvovik.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import okhttp3.mockwebserver.MockWebServer;

/** transactionEndpointType log, in any case: transactions are logged and nothing is posted. */
class LogModeTest {
    /** Held here, as JUL keeps loggers only weakly. */
    static final Logger handlerLogger = Logger.getLogger(LoggingApplication.class.getName());

    @Test
    void logEndpointTypePostsNothing(@TempDir Path carbonHome) throws Exception {
        // Copy-on-write list, because the wait loop below expects publish to run on a thread other
        // than the test's while the test streams over the list.
        List<String> messages = new CopyOnWriteArrayList<>();
        handlerLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The mock server only supplies real, reachable URLs for both endpoints; its request count
        // is what proves nothing was sent.
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            GatewayCalls.carbonHome(carbonHome, "authEndpointUrl=" + server.url("/token"),
                    "transactionEndpointUrl=" + server.url("/transactions"), "clientId=client-1",
                    "clientSecret=secret-1", "transactionEndpointType=Log");
            LoggingApplication handler = new LoggingApplication();
            String id = GatewayCalls.pass(handler, GatewayCalls.call("/orders", "application/json", "203.0.113.7", null));

            // The loop ends as soon as a message with "payload: " and the call's id appears, or
            // after 12 seconds; the assertion after it reports which happened.
            long deadline = System.currentTimeMillis() + 12000;
            while (messages.stream().noneMatch(m -> m.contains("payload: ") && m.contains(id))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(messages.stream().anyMatch(m -> m.contains("payload: ") && m.contains(id)), "nothing was logged");
            // getRequestCount counts every path, so zero also means no token was requested from
            // /token.
            assertEquals(0, server.getRequestCount());
        }
    }
}
