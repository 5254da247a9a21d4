// Stand-in for the host application server's scheduler that runs its tasks on an event
// provider's thread once their delay is over.
package jeus.io.event;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventDrivenScheduledExecutor {
	private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "EventDrivenScheduledExecutor");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final EventProvider provider;
	private final Queue<ResettableScheduleTask> due = new ConcurrentLinkedQueue<ResettableScheduleTask>();
	private final int id;

	public EventDrivenScheduledExecutor(EventProvider provider) {
		this.provider = provider;
		this.id = provider.registerCustomEventListener(new CustomEventListener() {
			@Override
			public void triggerFired() {
				ResettableScheduleTask task;
				while ((task = due.poll()) != null) {
					try {
						task.run();
					} catch (Throwable t) {
						Logger.getLogger(EventDrivenScheduledExecutor.class.getName()).log(Level.WARNING, "Task " + task + " failed.", t);
					}
				}
			}

			@Override
			public void dataReceived(int data) {
				triggerFired();
			}

			@Override
			public void errorOccurred(Throwable t) {
			}
		});
	}

	public void schedule(final ResettableScheduleTask task, long delay, TimeUnit unit) {
		synchronized (task) {
			task.executor = this;
			task.future = timer.schedule(new Runnable() {
				@Override
				public void run() {
					due.add(task);
					provider.fireEventTrigger(id);
				}
			}, delay, unit);
		}
	}
}
