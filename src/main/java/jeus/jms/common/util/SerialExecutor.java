package jeus.jms.common.util;

import java.util.concurrent.Executor;

/**
 * Runs work on a thread pool or event loop. A MessageSerialExecutable handed to it is run by at
 * most one thread at a time, so its messages are processed one after the other in queue order.
 */
public class SerialExecutor implements Executor {
	private final Executor executor;

	public SerialExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Runs the task on the executor. A MessageSerialExecutable is submitted only when no thread is
	 * working on it already; that thread will take the queued messages too.
	 */
	public void execute(Runnable task) {
		execute(task, true);
	}

	/**
	 * With delegated set the task, or the queue of a MessageSerialExecutable, runs on the
	 * executor's thread, otherwise on the calling thread.
	 */
	public void execute(Runnable task, boolean delegated) {
		if (task instanceof MessageSerialExecutable) {
			MessageSerialExecutable<?> executable = (MessageSerialExecutable<?>) task;
			executable.setSerialExecutor(this);
			if (!delegated)
				executable.startExecution();
			else if (executable.needsExecution())
				executor.execute(executable);
		} else if (delegated) {
			executor.execute(task);
		} else {
			task.run();
		}
	}

	/**
	 * Queues the message and has the executable process it on the executor.
	 */
	public <T> void execute(MessageSerialExecutable<T> executable, T message) {
		executable.enqueueMessage(message);
		execute(executable, true);
	}
}
