/*
 * Work is held in a list until start sets the started flag, then submitted to the serial executor
 * in enqueue order; later enqueues are submitted at once. Every public method holds the queue's
 * lock, so no enqueue can slip between the flush and the flag. Each task checks the shutdown flag
 * when it runs, logs the work, and catches any Throwable so that one failed item does not stop the
 * ones after it.
 */
package jeus.jms.server.store;

import java.util.LinkedList;
import java.util.List;

import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Runs store clean-up on a serial executor. Enqueued work waits until start(), so clean-up found
 * during recovery runs only once every store has started; startExecution runs work at once. After
 * shutdown, work not yet run is dropped.
 */
public class LazyDeleteQueue {
    private static final JeusLogger logger = LogUtils.getLogger(LazyDeleteQueue.class);

    private final SerialExecutor executor;

    private final List<LazyDeleteWork> pending = new LinkedList<LazyDeleteWork>();

    /**
     * Volatile so the executor thread sees the flag without taking the lock.
     */
    private volatile boolean started;

    private volatile boolean shutdown;

    public LazyDeleteQueue(SerialExecutor executor) {
        this.executor = executor;
    }

    public synchronized void enqueue(LazyDeleteWork work) {
        // After shutdown, started is false again, so work enqueued then stays in pending.
        if (started) {
            execute(work);
        } else {
            pending.add(work);
        }
    }

    public synchronized void startExecution(LazyDeleteWork work) {
        // No started check here: work runs even before start, but never once shutdown is set.
        if (!shutdown) {
            execute(work);
        }
    }

    public synchronized void start() {
        started = true;
        for (LazyDeleteWork work : pending) {
            execute(work);
        }
        pending.clear();
    }

    public synchronized void shutdown() {
        started = false;
        shutdown = true;
        // Logs the first left-over item and how many there are before they are dropped.
        if (!pending.isEmpty() && LogUtils.isLoggable(logger, JeusMessage_JMS5._7473_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7473_LEVEL, JeusMessage_JMS5._7473, pending.get(0), pending.size());
        }
        pending.clear();
    }

    private void execute(final LazyDeleteWork work) {
        executor.execute(new Runnable() {
            public void run() {
                // Checked again when the task runs, since work submitted before shutdown may still
                // be waiting in the executor.
                if (shutdown) {
                    return;
                }
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7472_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._7472_LEVEL, JeusMessage_JMS5._7472, work);
                }
                try {
                    work.run();
                } catch (Throwable e) {
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7471_LEVEL)) {
                        LogUtils.log(logger, JeusMessage_JMS5._7471_LEVEL, JeusMessage_JMS5._7471, work, e);
                    }
                }
            }
        });
    }
}
