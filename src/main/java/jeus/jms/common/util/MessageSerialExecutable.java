package jeus.jms.common.util;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * A queue of messages processed one at a time, in order, by whichever thread starts the
 * execution; a SerialExecutor runs it on a pool. Each message goes through preProcess, process
 * and postProcess. The result handed to postProcess is one of the RESULT_ codes.
 */
public abstract class MessageSerialExecutable<T> implements Runnable {
	protected static final JeusLogger logger = LogUtils.getLogger(MessageSerialExecutable.class);

	/** process returned true. */
	public static final int RESULT_PROCESSED = 0;
	/** process returned false. */
	public static final int RESULT_NOT_PROCESSED = 1;
	/** process threw a JMSException, handed to exceptionOccurred. */
	public static final int RESULT_EXCEPTION = 2;
	/** process threw anything else, handed to executionFailed; the execution stops. */
	public static final int RESULT_FAILED = 3;

	/** The queue; a subclass may put another Deque in its place before any message is queued. */
	protected Deque<T> messages = new LinkedList<T>();
	private final Object executingLock = new Object();
	private Thread executingThread;
	private boolean suspended;
	private volatile SerialExecutor serialExecutor;

	public abstract boolean process(T message) throws Exception;

	protected void preProcess(T message) {
	}

	/**
	 * Returns whether the execution goes on with the next message.
	 */
	public boolean postProcess(T message, int result) {
		return true;
	}

	public void exceptionOccurred(T message, JMSException e) {
	}

	public void executionFailed(T message, Throwable t) {
	}

	public void run() {
		startExecution();
	}

	void setSerialExecutor(SerialExecutor serialExecutor) {
		this.serialExecutor = serialExecutor;
	}

	public Object getExecutingLock() {
		return executingLock;
	}

	/**
	 * Work is held back while suspended.
	 */
	public boolean isExecutable() {
		synchronized (executingLock) {
			return !suspended;
		}
	}

	boolean needsExecution() {
		synchronized (executingLock) {
			return executingThread == null && !messages.isEmpty() && isExecutable();
		}
	}

	public boolean isExecuting() {
		synchronized (executingLock) {
			return executingThread != null;
		}
	}

	public Thread getExecutingThread() {
		synchronized (executingLock) {
			return executingThread;
		}
	}

	/**
	 * Processes the queued messages on the calling thread, unless another thread is doing so.
	 */
	public void startExecution() {
		synchronized (executingLock) {
			if (executingThread != null || !isExecutable())
				return;
			executingThread = Thread.currentThread();
		}
		executeStarted();
		try {
			while (true) {
				T message;
				synchronized (executingLock) {
					if (executingThread != Thread.currentThread())
						return;
					if (messages.isEmpty() || !isExecutable()) {
						executingThread = null;
						executingLock.notifyAll();
						return;
					}
					message = messages.removeFirst();
				}
				if (!executeMessage(message))
					break;
			}
		} finally {
			executingCompleted();
			executeCompleted();
		}
	}

	/**
	 * Called on the executing thread when an execution begins.
	 */
	protected void executeStarted() {
	}

	/**
	 * Called on the executing thread when an execution ends.
	 */
	protected void executeCompleted() {
	}

	/**
	 * Queues the message and processes the queue on the calling thread.
	 */
	public void startExecution(T message) {
		enqueueMessage(message);
		startExecution();
	}

	/**
	 * Processes one message at once on the calling thread, ahead of the queue.
	 */
	public void execute(T message) {
		executeMessage(message);
	}

	private boolean executeMessage(T message) {
		int result;
		preProcess(message);
		try {
			result = process(message) ? RESULT_PROCESSED : RESULT_NOT_PROCESSED;
		} catch (JMSException e) {
			result = RESULT_EXCEPTION;
			exceptionOccurred(message, e);
		} catch (Throwable t) {
			result = RESULT_FAILED;
			executionFailed(message, t);
		}
		return postProcess(message, result) && result != RESULT_FAILED;
	}

	/**
	 * Ends the current execution; the next startExecution begins a new one.
	 */
	public void executingCompleted() {
		synchronized (executingLock) {
			if (executingThread == Thread.currentThread() || executingThread == null) {
				executingThread = null;
				executingLock.notifyAll();
			}
		}
	}

	/**
	 * Waits until no other thread is processing this queue.
	 */
	public void waitForExecutingCompleted() {
		synchronized (executingLock) {
			while (executingThread != null && executingThread != Thread.currentThread()) {
				try {
					executingLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void enqueueMessage(T message) {
		synchronized (executingLock) {
			messages.addLast(message);
		}
	}

	public void enqueueMessages(Collection<T> list) {
		synchronized (executingLock) {
			for (T message : list)
				messages.addLast(message);
		}
	}

	public void enqueueMessages(T[] array) {
		synchronized (executingLock) {
			for (T message : array)
				messages.addLast(message);
		}
	}

	/**
	 * Puts the message back at the head of the queue.
	 */
	public void recover(T message) {
		synchronized (executingLock) {
			messages.addFirst(message);
		}
	}

	/**
	 * Puts the messages back at the head of the queue, keeping their order.
	 */
	public void recover(List<T> list) {
		synchronized (executingLock) {
			for (Iterator<T> it = new LinkedList<T>(list).descendingIterator(); it.hasNext();)
				messages.addFirst(it.next());
		}
	}

	public LinkedList<T> removeMessages() {
		synchronized (executingLock) {
			LinkedList<T> removed = new LinkedList<T>(messages);
			messages.clear();
			return removed;
		}
	}

	public void clearMessages() {
		synchronized (executingLock) {
			messages.clear();
		}
	}

	public int size() {
		synchronized (executingLock) {
			return messages.size();
		}
	}

	public boolean isEmpty() {
		synchronized (executingLock) {
			return messages.isEmpty();
		}
	}

	public void suspend() {
		synchronized (executingLock) {
			suspended = true;
		}
	}

	/**
	 * Lets the held-back work run again, on the serial executor that last ran this queue.
	 */
	public void resume() {
		synchronized (executingLock) {
			suspended = false;
		}
		SerialExecutor executor = serialExecutor;
		if (executor != null)
			executor.execute(this, true);
		else
			startExecution();
	}
}
