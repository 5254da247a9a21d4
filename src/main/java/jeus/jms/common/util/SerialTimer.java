package jeus.jms.common.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.jms.server.manager.ThreadExecuteManager;

/**
 * Runs timed tasks one at a time on the internal serial executor. The running flag allows only one
 * run loop at once.
 */
public abstract class SerialTimer<T> implements Runnable {
	private AtomicBoolean running = new AtomicBoolean(false);

	protected final LinkedList<Long> timeList = new LinkedList<Long>();
	protected final HashMap<Long, T> tasks = new HashMap<Long, T>();

	private boolean canceled;

	public void setTimer(long time, T t) {
		synchronized (tasks) {
			timeList.addLast(time);
			// A second task with the same time replaces the first in the map. Both time entries
			// still stay in the list.
			tasks.put(time, t);
			if (!running.get()) {
				// The flag is cleared only when a new loop is about to start, so a cancel during a
				// live loop still takes effect.
				canceled = false;
				ThreadExecuteManager.getInternalSerialExecutor().execute(this);
			}
		}
	}

	public void run() {
		if (!running.compareAndSet(false, true))
			return;
		while (running.get() && !timeList.isEmpty()) {
			synchronized (tasks) {
				long next = timeList.pollFirst();
				long waitTime = next - System.currentTimeMillis();
				// An interrupt or early wakeup falls through here and recomputes the wait. Only
				// cancel() ends the wait early.
				while (!canceled && waitTime > 0) {
					try {
						tasks.wait(waitTime);
					} catch (InterruptedException e) {
					}
					waitTime = next - System.currentTimeMillis();
				}
				if (!canceled) {
					T t = tasks.remove(next);
					if (t != null)
						processTask(t);
				} else {
					handleCanceledTask();
				}
			}
		}
		// A task set while the loop was ending gets a new run; otherwise everything left is
		// cleared, so a later setTimer starts from empty.
		synchronized (tasks) {
			if (!timeList.isEmpty()) {
				running.set(false);
				canceled = false;
				ThreadExecuteManager.getInternalSerialExecutor().execute(this);
				return;
			}
			reset();
		}
	}

	private void reset() {
		running.set(false);
		tasks.clear();
		timeList.clear();
	}

	public void cancel() {
		synchronized (tasks) {
			canceled = true;
			tasks.notify();
		}
	}

	public abstract void processTask(T t);

	public abstract void handleCanceledTask();
}
