/*
 * Runs tasks on an NIO selector thread. A caller already on that thread runs its task inline. Any
 * other caller queues the task and fires a trigger for this listener's registered id, and the
 * provider's callbacks (triggerFired, dataReceived, errorOccurred) each drain the queue. The
 * listener id is shared state: -1 marks a lost registration, which errorOccurred sets and the next
 * queued execute repairs.
 */
package jeus.jms.server.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.io.event.CustomEventListener;
import jeus.io.event.EventProvider;
import jeus.io.impl.nio.NIOSelector;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.util.logging.JeusLogger;

public class EventDrivenExecutor implements Executor, CustomEventListener {

	private static final JeusLogger logger = JeusLogger.getLogger(EventDrivenExecutor.class);

	/**
	 * A value of -1 means no valid registration with the provider.
	 */
	private final AtomicInteger id = new AtomicInteger(-1);

	private final EventProvider eventProvider;
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	public EventDrivenExecutor(EventProvider eventProvider) {
		this.eventProvider = eventProvider;

		id.set(eventProvider.registerCustomEventListener(this));
	}

	@Override
	public void execute(Runnable command) {
		// The provider must be an NIOSelector, or this cast throws ClassCastException.
		if (((NIOSelector) eventProvider).isRunningOnSelectorThread()) {
			if (logger.isLoggable(JeusMessage_JMS5._5815_LEVEL)) {
				logger.log(JeusMessage_JMS5._5815_LEVEL, JeusMessage_JMS5._5815, command);
			}
			// An inline run is synchronous, and exceptions reach the caller, unlike queued tasks.
			command.run();
			if (logger.isLoggable(JeusMessage_JMS5._5817_LEVEL)) {
				logger.log(JeusMessage_JMS5._5817_LEVEL, JeusMessage_JMS5._5817, command);
			}
		} else {
			if (logger.isLoggable(JeusMessage_JMS5._5814_LEVEL)) {
				logger.log(JeusMessage_JMS5._5814_LEVEL, JeusMessage_JMS5._5814, id, Thread.currentThread());
			}

			// The task is queued before the trigger fires, so the drain that the trigger causes
			// sees it.
			tasks.offer(command);
			int currentId;
			// Synchronized so that two threads that both see -1 register only once.
			synchronized (this) {
				currentId = id.get();
				if (currentId < 0) {
					// re-register when the listener id was reset by an error
					currentId = eventProvider.registerCustomEventListener(this);
					id.set(currentId);
				}
			}
			eventProvider.fireEventTrigger(currentId);
		}
	}

	private void handleTask() {
		// Emptiness is re-checked each pass, so tasks added during a drain run in the same drain;
		// a null poll is skipped.
		while (!tasks.isEmpty()) {
			Runnable executable = tasks.poll();
			if (executable == null) {
				continue;
			}

			try {
				if (logger.isLoggable(JeusMessage_JMS5._5816_LEVEL)) {
					logger.log(JeusMessage_JMS5._5816_LEVEL, JeusMessage_JMS5._5816, executable,
							Integer.valueOf(executable.hashCode()), Integer.valueOf(0));
				}

				executable.run();

				if (logger.isLoggable(JeusMessage_JMS5._5818_LEVEL)) {
					logger.log(JeusMessage_JMS5._5818_LEVEL, JeusMessage_JMS5._5818, executable);
				}
			} catch (Throwable t) {
				if (logger.isLoggable(JeusMessage_JMS5._5811_LEVEL)) {
					logger.log(JeusMessage_JMS5._5811_LEVEL, JeusMessage_JMS5._5811, executable, eventProvider, t);
				}
			}
		}
	}

	@Override
	public void triggerFired() {
		handleTask();
	}

	@Override
	public void dataReceived(int data) {
		handleTask();
	}

	@Override
	public void errorOccurred(Throwable t) {
		// Resetting to -1 makes the next off-thread execute re-register; tasks already queued are
		// still drained here.
		id.set(-1);
		handleTask();
	}

	public void shutdown() {
		// Pending tasks are discarded without running.
		tasks.clear();
		eventProvider.deregisterCustomEventListener(id.get());
	}
}
