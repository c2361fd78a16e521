/*
 * Checks ApiTransaction.isValid against one valid fixture and against a list of single breakages.
 * Each breakage is applied to its own fresh transaction, so one failure cannot hide another.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The parts that ApiTransaction.isValid requires. */
class ApiTransactionTest {

    @Test
    void validNeedsEveryRequiredPart() {
        // source version and pool id are not required
        assertTrue(Transactions.valid("t-1").isValid());
        // Each lambda breaks exactly one part. String fields are tested with an empty string or
        // null, and containers with null only.
        for (Consumer<ApiTransaction> breakIt : Arrays.<Consumer<ApiTransaction>>asList(
                t -> t.setTransactionId(""),
                t -> t.setTimestamp(null),
                t -> t.setVersion(""),
                t -> t.getRequest().setHeaders(null),
                t -> t.getRequest().setBody(null),
                t -> t.getRequest().setConnection(null),
                t -> t.getRequest().setConnection(new Connection("", "192.0.2.10")),
                t -> t.getRequest().setConnection(new Connection("198.51.100.23", null)),
                t -> t.setResponse(null),
                t -> t.getResponse().setHeaders(null),
                t -> t.getResponse().setBody(null),
                t -> t.getResponse().setStatusCode(""),
                t -> t.setMetadata(null),
                t -> t.getMetadata().setSource(null),
                t -> t.getMetadata().getSource().setType(""),
                t -> t.getMetadata().getSource().setInstanceId(null))) {
            // The lambdas mutate in place, so a shared transaction would carry earlier breakages
            // into later checks.
            ApiTransaction txn = Transactions.valid("t-2");
            breakIt.accept(txn);
            assertFalse(txn.isValid());
        }
    }
}
