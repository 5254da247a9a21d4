// Stand-in for the host application server's managed thread pool: a java.util.concurrent
// ThreadPoolExecutor with named threads.
package jeus.util.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {
	ThreadPoolExecutor(final String name, int size, long keepAliveMillis, int queueSize, final boolean daemon) {
		super(size, size, keepAliveMillis, TimeUnit.MILLISECONDS, queue(queueSize), new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
				thread.setDaemon(daemon);
				return thread;
			}
		});
	}

	private static BlockingQueue<Runnable> queue(int size) {
		return size > 0 ? new LinkedBlockingQueue<Runnable>(size) : new LinkedBlockingQueue<Runnable>();
	}
}
