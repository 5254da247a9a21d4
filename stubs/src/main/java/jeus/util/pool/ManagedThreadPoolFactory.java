// Stand-in for the host application server's thread-pool factory. The pool runs up to max
// threads before queueing; idle threads end after the keep-alive once allowCoreThreadTimeOut is
// set.
package jeus.util.pool;

public final class ManagedThreadPoolFactory {
	private ManagedThreadPoolFactory() {
	}

	public static ThreadPoolExecutor createManagedThreadPool(String name, int min, int max, long keepAliveMillis,
			int queueSize, boolean daemon) {
		return new ThreadPoolExecutor(name, Math.max(1, Math.max(min, max)), Math.max(1, keepAliveMillis), queueSize, daemon);
	}
}
