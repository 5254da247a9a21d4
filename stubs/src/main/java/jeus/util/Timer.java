// Stand-in for the host application server's deadline timer: a period that runs down, that can
// be waited on in steps and cancelled.
package jeus.util;

public class Timer {
	private final long deadline;
	private boolean cancelled;

	public Timer(long period) {
		this.deadline = System.currentTimeMillis() + period;
	}

	/** Milliseconds left, 0 once the period is over or the timer is cancelled. */
	public synchronized long remaining() {
		return cancelled ? 0 : Math.max(0, deadline - System.currentTimeMillis());
	}

	/** Waits for the given time, but not past the deadline; cancel ends the wait. */
	public synchronized void elapsWhile(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + Math.min(millis, remaining());
		long left;
		while (!cancelled && (left = end - System.currentTimeMillis()) > 0)
			wait(left);
	}

	public synchronized void cancel() {
		cancelled = true;
		notifyAll();
	}
}
