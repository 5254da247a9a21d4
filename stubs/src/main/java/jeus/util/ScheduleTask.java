// Stand-in for the host application server's timer task: a Runnable that a ScheduledExecutor runs
// once or periodically until it is cancelled. A cancelled task may be scheduled again.
package jeus.util;

import java.util.concurrent.Future;

public abstract class ScheduleTask implements Runnable {
	private volatile Future<?> future;

	void scheduled(Future<?> future) {
		this.future = future;
	}

	public void cancel() {
		Future<?> f = future;
		if (f != null)
			f.cancel(false);
	}
}
