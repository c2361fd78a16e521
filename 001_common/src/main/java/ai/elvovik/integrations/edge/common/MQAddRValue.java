/*
 * Result of one MultiQueue.add call: whether items were discarded, whether a batch filled, and the
 * drop count.
 */
package ai.elvovik.integrations.edge.common;

public class MQAddRValue {
    boolean discarded;
    boolean readyToDrain;
    int dropCount;

    public MQAddRValue(boolean discarded, boolean readyToDrain) {
        this.discarded = discarded;
        this.readyToDrain = readyToDrain;
        this.dropCount = 0; //transactions dropped
    }
}
