// Stand-in for the host application server's timer service: runs ScheduleTasks after a delay or
// at a fixed rate on a few daemon threads.
package jeus.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledExecutor {
	private static final ScheduledExecutor instance = new ScheduledExecutor("ScheduledExecutor");

	private final ScheduledThreadPoolExecutor executor;

	protected ScheduledExecutor(final String name) {
		final AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		executor.setRemoveOnCancelPolicy(true);
	}

	public static ScheduledExecutor getInstance() {
		return instance;
	}

	public void schedule(ScheduleTask task, long delay) {
		task.scheduled(executor.schedule(guard(task), Math.max(0, delay), TimeUnit.MILLISECONDS));
	}

	public void scheduleAtFixedRate(ScheduleTask task, long delay, long period) {
		task.scheduled(executor.scheduleAtFixedRate(guard(task), Math.max(0, delay), period, TimeUnit.MILLISECONDS));
	}

	// a task that throws is logged and, when periodic, keeps its schedule
	private static Runnable guard(final ScheduleTask task) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					Logger.getLogger(ScheduledExecutor.class.getName()).log(Level.WARNING, "Scheduled task " + task + " failed.", t);
				}
			}
		};
	}
}
