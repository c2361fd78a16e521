/*
 * Buffers items as a deque of fixed-capacity batches. add appends to the newest batch and opens a
 * new one when it is full. Once maxQueues batches exist, add recycles the oldest batch and drops
 * its contents. getQueue hands the oldest batch to the caller. add, getQueue and getQItemCount
 * touch the deque only while holding queueLock. The MQAddRValue from add tells the caller when a
 * batch filled or data was lost.
 */
package ai.elvovik.integrations.edge.common;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

//it acts as an in-memory transaction queue

public class MultiQueue<T> {


    private int maxQueues = ElvovikConnector.defaultMaxQueues;
    private int qsize = ElvovikConnector.defaultQueueSize;
    private Logger logger;


    private Deque<ArrayList<T>> qlist = new LinkedList<>();
    private final Object queueLock = new Object();

    /**
     * Starts with one empty batch so the first add lands in it; the field defaults above are
     * always overwritten here, since this is the only constructor.
     */
    public MultiQueue(int qsize, int maxQs, Logger libLogger) {
        this.qsize = qsize;
        this.maxQueues = maxQs;
        this.logger = libLogger;
        ArrayList<T> tlist = new ArrayList<>();
        qlist.add(tlist);
    }

    public void setLogger(Logger libLogger) {
        logger = libLogger;
    }

    public void setMaxQueues(int maxQueues) {
        this.maxQueues = maxQueues;
    }

    public void setQsize(int qsize) {
        this.qsize = qsize;
    }

    public int NumQueues() {
        return qlist.size();
    }

    public int getQItemCount() {
        int itemCount = 0;
        synchronized (queueLock) {
            Iterator<ArrayList<T>> qIter = qlist.iterator();
            while (qIter.hasNext()) {
                ArrayList<T> theQ = qIter.next();
                itemCount += theQ.size();
            }
        }
        return itemCount;
    }

    public MQAddRValue add(T elem) {
        MQAddRValue mqrv = new MQAddRValue(false, false);
        if (elem == null)
            return mqrv;

        synchronized (queueLock) {
            ArrayList<T> lq = qlist.peekLast();
            // Reached only after getQueue has drained every batch; the new batch gets the item
            // without setting readyToDrain.
            if (lq == null) {
                ArrayList<T> tlist = new ArrayList<>();
                tlist.add(elem);
                qlist.add(tlist);
                return mqrv;
            }
            // Example with qsize 100 and maxQueues 200: items 1 to 100 fill the first batch, and
            // item 101 opens a second and sets readyToDrain. Once 200 full batches exist, the next
            // item clears and reuses the oldest list as the newest, reporting dropCount 100.
            if (lq.size() < qsize) {
                lq.add(elem);
            } else if (qlist.size() < maxQueues) {
                ArrayList<T> tlist = new ArrayList<>();
                tlist.add(elem);
                qlist.add(tlist);
                mqrv.readyToDrain = true;
            } else {
                //qlist.size() == maxqueues
                try {
                    ArrayList<T> tlist = qlist.pop();
                    mqrv.dropCount = tlist.size(); //oldest transactions are dropped
                    tlist.clear();
                    tlist.add(elem);
                    qlist.add(tlist);
                } catch (Exception e) {
                     //should never happen; the number of queues is maxqueues
                    logger.warning("MultiQueue.add: we are expecting queue are full but found no queues. " + e.getMessage());
                    if (mqrv.dropCount == 0)
                        mqrv.dropCount = 1;
                }
                mqrv.discarded = true;
            }
        }

        return mqrv;
    }

    //removes and returns the oldest queue, or null if there is none
    public ArrayList<T> getQueue() {
        synchronized (queueLock) {
            try {
                return qlist.pop();
            } catch (Exception e) {
                logger.log(Level.FINER, "MultiQueue.getQueue: no queues. " + e.getMessage());
            }
        }
        return null;
    }

}
