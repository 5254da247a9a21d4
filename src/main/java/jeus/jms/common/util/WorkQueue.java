package jeus.jms.common.util;

import java.util.LinkedList;

/**
 * Work kept for later; run() takes and runs each queued task in turn, including tasks queued
 * while it runs.
 */
public class WorkQueue implements Runnable {
	private final LinkedList<Runnable> works = new LinkedList<Runnable>();

	public synchronized void enqueueFirst(Runnable work) {
		works.addFirst(work);
	}

	public synchronized void enqueueLast(Runnable work) {
		works.addLast(work);
	}

	public synchronized boolean isEmpty() {
		return works.isEmpty();
	}

	public void run() {
		Runnable work;
		while ((work = poll()) != null)
			work.run();
	}

	private synchronized Runnable poll() {
		return works.poll();
	}
}
