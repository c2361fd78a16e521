/*
 * Holds counters for transactions sent, received, pending, average size, batches sent and
 * discarded. The fields are package-visible and have no setters, so only code in this package
 * changes them. The public getters expose each one under a longer name, such as txnTx through
 * getTransSent.
 */
package ai.elvovik.integrations.edge.common;

public class ConnectorStats {

    long txnTx = 0;
    long txnRx = 0;
    long txnItemsInQueue = 0;
    long txnAvgTxSize = 0;
    long txnTxBatches = 0;
    long txnDiscarded = 0;

    public long getTransSent() {
        return txnTx;
    }

    public long getTransReceived() {
        return txnRx;
    }

    public long getTransPending() {
        return txnItemsInQueue;
    }

    public long getTransAverageSize() {
        return txnAvgTxSize;
    }

    public long getTransBatchesSent() {
        return txnTxBatches;
    }

    public long getTransDiscarded() {
        return txnDiscarded;
    }

    @Override
    public String toString() {
        return "ConnectorStats{" +
                "txnTx=" + txnTx +
                ", txnRx=" + txnRx +
                ", txnItemsInQueue=" + txnItemsInQueue +
                ", txnAvgTxSize=" + txnAvgTxSize +
                ", txnTxBatches=" + txnTxBatches +
                ", txnDiscarded=" + txnDiscarded +
                '}';
    }
}
