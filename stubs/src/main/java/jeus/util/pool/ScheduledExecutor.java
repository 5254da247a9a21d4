// Stand-in for the host application server's timer service of the pool package; the same as
// jeus.util.ScheduledExecutor, with its own threads.
package jeus.util.pool;

public class ScheduledExecutor extends jeus.util.ScheduledExecutor {
	private static final ScheduledExecutor instance = new ScheduledExecutor();

	private ScheduledExecutor() {
		super("PoolScheduledExecutor");
	}

	public static ScheduledExecutor getInstance() {
		return instance;
	}
}
