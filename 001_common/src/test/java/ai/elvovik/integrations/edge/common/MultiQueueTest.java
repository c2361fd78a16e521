/*
 * Drives MultiQueue directly, with batch size as the first constructor argument and batch count as
 * the second. add fills the newest batch, opens a new one when that batch is full, and reports
 * readyToDrain on that add. getQueue hands out batches oldest first and returns null once none are
 * left. When every batch is full, the oldest batch is dropped to make room.
 */
package ai.elvovik.integrations.edge.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Batching, draining and dropping in the transaction queue. */
class MultiQueueTest {

    @Test
    void fullBatchStartsNextAndIsReadyToDrain() {
        MultiQueue<Integer> queue = new MultiQueue<>(2, 3, Logger.getLogger("mq-test"));
        assertFalse(queue.add(1).readyToDrain);
        assertFalse(queue.add(2).readyToDrain);
        // With batch size 2, items 1 and 2 fill the first batch. Item 3 opens a second batch, and
        // only that add reports readyToDrain.
        MQAddRValue third = queue.add(3);
        assertTrue(third.readyToDrain);
        assertFalse(third.discarded);
        // NumQueues counts batches, while getQItemCount counts items across all of them.
        assertEquals(2, queue.NumQueues());
        assertEquals(3, queue.getQItemCount());
        assertEquals(Arrays.asList(1, 2), queue.getQueue());
        assertEquals(Collections.singletonList(3), queue.getQueue());
        // Once drained, getQueue returns null. add(4) then starts a fresh batch that is not yet
        // ready.
        assertNull(queue.getQueue());
        assertFalse(queue.add(4).readyToDrain);
        assertEquals(Collections.singletonList(4), queue.getQueue());
    }

    @Test
    void oldestBatchIsDroppedWhenAllBatchesAreFull() {
        MultiQueue<Integer> queue = new MultiQueue<>(2, 2, Logger.getLogger("mq-test"));
        for (int i = 1; i <= 4; i++) {
            assertFalse(queue.add(i).discarded);
        }
        // Two batches of two hold items 1 to 4. Item 5 needs a third batch, so [1, 2] is dropped:
        // discarded is true and dropCount is 2.
        MQAddRValue fifth = queue.add(5);
        assertTrue(fifth.discarded);
        assertEquals(2, fifth.dropCount);
        // What remains is the surviving batch [3, 4], then the new batch [5].
        assertEquals(Arrays.asList(3, 4), queue.getQueue());
        assertEquals(Collections.singletonList(5), queue.getQueue());
        assertNull(queue.getQueue());
    }
}
