/*
 * Builds and holds two managed executors created from one thread-pool configuration. The endpoint
 * pool uses the configured minimum and maximum, while the internal pool starts with no core
 * threads and the same maximum. Both share the keep-alive time and queue size, and both let idle
 * core threads end. `init` must run before the getters, `execute` or `shutdown` do useful work,
 * since until then the fields are null.
 */
package jeus.jms.server.manager;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.LogUtils;
import jeus.server.work.ManagedThreadPoolFactory;
import jeus.util.ThreadPoolExecutor;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JmsThreadPoolType;

/**
 * JMS 내부에서 사용하는 ThreadPool. 두 개의 Thread Pool 을 가지고 있으며
 * 하나는 endpoint 용으로, 다른 하나는 내부적으로 쓰기 위해 사용된다.
 */
public class ThreadPoolManager {
    private static final String JMS_ENDPOINT_EXECUTOR = "JMS-ENDPOINT";
    private static final String JMS_INTERNAL_EXECUTOR = "JMS-INTERNAL";

    private static ThreadPoolExecutor endpointThreadPool;
    private static ThreadPoolExecutor internalThreadPool;

    protected final static JeusLogger logger = LogUtils.getLogger(ThreadPoolManager.class);

    public static void init(JmsThreadPoolType threadPoolType) {
        // Cast through Object because the factory's declared return type is not statically this
        // `ThreadPoolExecutor`.
        endpointThreadPool = (ThreadPoolExecutor) (Object) ManagedThreadPoolFactory.createManagedThreadPool(JMS_ENDPOINT_EXECUTOR,
                threadPoolType.getMin(), threadPoolType.getMax(), threadPoolType.getKeepAliveTime().intValue(),
                JeusJMSProperties.THREAD_POOL_QUEUE_SIZE, true);
        // Lets even the configured minimum threads end after the keep-alive time when idle.
        endpointThreadPool.allowCoreThreadTimeOut(true);

        internalThreadPool = (ThreadPoolExecutor) (Object) ManagedThreadPoolFactory.createManagedThreadPool(JMS_INTERNAL_EXECUTOR,
                0, threadPoolType.getMax(), threadPoolType.getKeepAliveTime().intValue(),
                JeusJMSProperties.THREAD_POOL_QUEUE_SIZE, true);
        internalThreadPool.allowCoreThreadTimeOut(true);
    }

    public static ThreadPoolExecutor getEndpointThreadPool() {
        return endpointThreadPool;
    }

    public static ThreadPoolExecutor getInternalThreadPool() {
        return internalThreadPool;
    }

    public static void execute(Runnable runnable) throws InterruptedException {
        // Work handed to this manager always goes to the internal pool.
        internalThreadPool.execute(runnable);
    }
    
    public static void shutdown() {
        // Both pools are stopped with shutdownNow. Checking one field suffices because `init` sets
        // both.
        if (endpointThreadPool != null) {
            endpointThreadPool.shutdownNow();
            internalThreadPool.shutdownNow();
        }
    }
}
