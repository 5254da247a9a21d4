// Stand-in for the host application server's processing queue: messages kept by key in arrival
// order; running the queue (on any executor) hands each to the QueueProcessor, one run at a time.
package jeus.util.collection.queue;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExecutableQueue<K, V extends ProcessableMessage<K>> implements Runnable {
	public enum EnqueueReason {
		ENQUEUE, RECOVER
	}

	protected Map<K, V> queue = new LinkedHashMap<K, V>();
	private final Object lock = new Object();
	private final AtomicBoolean executing = new AtomicBoolean(false);
	private QueueProcessor<V> processor;

	public void setMessageProcessor(QueueProcessor<V> processor) {
		this.processor = processor;
	}

	public Object getExecutingLock() {
		return lock;
	}

	/** Returns the message that had the same key, or null. */
	public V enqueue(V message) {
		synchronized (lock) {
			return queue.put(message.getID(), message);
		}
	}

	public V dequeue() {
		synchronized (lock) {
			Iterator<V> i = queue.values().iterator();
			if (!i.hasNext())
				return null;
			V message = i.next();
			i.remove();
			return message;
		}
	}

	public V remove(K key) {
		synchronized (lock) {
			return queue.remove(key);
		}
	}

	public int size() {
		synchronized (lock) {
			return queue.size();
		}
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	/** false ends a run and leaves the messages until the queue is run again. */
	public boolean isExecutable() {
		return true;
	}

	/** Called before a run drains the queue; false ends the run and leaves the messages. */
	public boolean prepareExecution() {
		return true;
	}

	/** Called after a run has drained the queue. */
	public void executionEnded() {
	}

	/**
	 * Drains the queue in passes; a pass ends when postProcess returns false, and the loop takes
	 * up messages enqueued while another run was finishing.
	 */
	@Override
	public void run() {
		while (!isEmpty() && isExecutable() && executing.compareAndSet(false, true)) {
			try {
				if (!prepareExecution())
					return;
				try {
					V message;
					while (isExecutable() && (message = dequeue()) != null) {
						if (!step(message))
							break;
					}
				} finally {
					executionEnded();
				}
			} finally {
				executing.set(false);
			}
		}
	}

	/** Hands one message to the processor. */
	public void execute(V message) {
		step(message);
	}

	// returns postProcess's answer, or true when the message was skipped or failed
	private boolean step(V message) {
		try {
			if (!processor.preProcess(message))
				return true;
			boolean done;
			try {
				done = processor.process(message);
			} catch (Exception e) {
				processor.onException(message, e);
				return true;
			}
			return processor.postProcess(message, done ? 0 : 1);
		} catch (Throwable t) {
			processor.onFail(message, t);
			return true;
		}
	}
}
