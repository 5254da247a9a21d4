// Stand-in for the host application server's task of an EventDrivenScheduledExecutor, whose
// delay can be set again while it waits.
package jeus.io.event;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class ResettableScheduleTask implements Runnable {
	EventDrivenScheduledExecutor executor;
	Future<?> future;

	/** Runs the task after the new delay instead of the old one. */
	public synchronized void resetDelay(long delay, TimeUnit unit) {
		if (future != null)
			future.cancel(false);
		if (executor != null)
			executor.schedule(this, delay, unit);
	}
}
