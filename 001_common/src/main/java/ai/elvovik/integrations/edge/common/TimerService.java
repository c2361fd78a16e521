/*
 * Keeps one process-wide instance that owns a java.util.Timer running SendBatchTask, which calls
 * sendBatch on the connector passed to start. Task and timer are static, so start and stop act on
 * the same schedule, and getInstance on an existing instance also cancels it. The first run waits
 * delayConst milliseconds, then repeats every connector.batchInterval milliseconds.
 */
package ai.elvovik.integrations.edge.common;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

//TimerService periodically triggers ElvovikConnector.sendBatch at the connector's batch interval

public class TimerService {

    private static TimerService instance = null;
    Logger logger;
    static SendBatchTask task = null;
    static Timer timer = null;
    /**
     * Initial delay in milliseconds before the first sendBatch.
     */
    long delayConst = 5000;

    private TimerService(Logger theLogger) {
        logger = theLogger;
    }

    /**
     * The first call only creates the instance, and later logger arguments are ignored; each later
     * call stops any running schedule, so callers must call start again afterwards.
     */
    public static TimerService getInstance(Logger logger) {
        if (instance == null) {
            instance = new TimerService(logger);
            return instance;
        }

        // cancel any running task and timer
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        return instance;
    }

    class SendBatchTask extends TimerTask {
        private ElvovikConnector connector;

        SendBatchTask(ElvovikConnector connector) {
            this.connector = connector;
        }

        @Override
        public void run() {
            connector.sendBatch();
        }
    }

    public void start(ElvovikConnector connector) {
        if (connector != null) {
            try {
                // a second start replaces the running schedule instead of adding to it
                stop();
                task = new SendBatchTask(connector);
                timer = new Timer("Timer");
                // Timer.schedule is fixed-delay, so each run is timed from when the previous one
                // actually ran, and a late run pushes the following ones back rather than catching
                // up.
                timer.schedule(task, delayConst, connector.batchInterval);
            } catch (Exception exception) {
                logger.warning("timer service already started. " + exception.getMessage());
            }
        } else {
            logger.warning("timer service not started, connector null");
        }
    }


    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
