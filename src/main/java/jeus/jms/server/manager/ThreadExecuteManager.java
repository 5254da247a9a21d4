/*
 * Holds, as static state, the JMS server's internal thread pool and the event-driven executors
 * built over a transport server's selector. init creates them once and shutdown tears them down
 * once, both gated by the same flag. Every getter and execute return or use null fields until init
 * has run. The SerialExecutor wrappers pass work to either the pool or the event manager.
 */
package jeus.jms.server.manager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.io.event.EventDrivenScheduledExecutor;
import jeus.io.event.EventProvider;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.util.EventDrivenExecutor;
import jeus.server.Server;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.xml.binding.jeusDD.JmsThreadPoolType;

public class ThreadExecuteManager {
    private static final String JMS_INTERNAL_EXECUTOR = JeusMessageBundles.getMessage(JeusMessage_JMSText._35022);

    private static ThreadPoolExecutor internalThreadPool;

    private static EventDrivenExecutor internalEventManager; // it is eventDrivenExecutor, not EventDrivenManager

    private static SerialExecutor eventDrivenExecutor;

    private static SerialExecutor threadPoolExecutor;

    private static EventDrivenScheduledExecutor eventDrivenScheduledExecutor;

    private static final AtomicBoolean running = new AtomicBoolean(false);

    public static void init(JmsThreadPoolType threadPoolType) {
        // Only the first call after start or after a shutdown builds anything; a second init with
        // another configuration is ignored. Because shutdown sets the flag back, a later init can
        // rebuild everything.
        if (running.compareAndSet(false, true)) {
            // Keep-alive is configured in seconds and converted to milliseconds, e.g. 60 becomes
            // 60000; the queue size comes from JeusJMSProperties.
            internalThreadPool = ManagedThreadPoolFactory.createManagedThreadPool(JMS_INTERNAL_EXECUTOR, threadPoolType.getMin(),
                    threadPoolType.getMax(), TimeUnit.SECONDS.toMillis(threadPoolType.getKeepAliveTime()), JeusJMSProperties.THREAD_POOL_QUEUE_SIZE,
                    true);
            threadPoolExecutor = new SerialExecutor(internalThreadPool);
            // Lets even the minimum number of threads expire after the keep-alive idle time.
            internalThreadPool.allowCoreThreadTimeOut(true);

            // One provider feeds both the event executor and the scheduled executor.
            EventProvider provider = getEventProvider();
            internalEventManager = new EventDrivenExecutor(provider);
            eventDrivenExecutor = new SerialExecutor(internalEventManager);
            eventDrivenScheduledExecutor = new EventDrivenScheduledExecutor(provider);
        }
    }

    private static EventProvider getEventProvider() {
        UnifiedTransportServer transportServer = null;
        // A configured event manager name is looked up. If none is set, or the lookup returns
        // null, the server's base unified transport server is used.
        if (JMSConfig.getJmsServerType().isSetEventManager()) {
            String eventManager = JMSConfig.getJmsServerType().getEventManager();
            transportServer = UnifiedTransportServer.getUnifiedTransportServer(eventManager);
        }

        if (transportServer == null) {
            transportServer = Server.getInstance().getBaseUnifiedTransportServer();
        }
        return transportServer.getSelector();
    }

    public static ThreadPoolExecutor getInternalThreadPool() {
        return internalThreadPool;
    }

    public static SerialExecutor getInternalSerialExecutor() {
        return threadPoolExecutor;
    }

    public static SerialExecutor getThreadPoolExecutor() {
        // Returns the same SerialExecutor as getInternalSerialExecutor.
        return threadPoolExecutor;
    }

    public static SerialExecutor getEventDrivenExecutor() {
        return eventDrivenExecutor;
    }

    public static EventDrivenScheduledExecutor getEventDrivenScheduledExecutor() {
        return eventDrivenScheduledExecutor;
    }

    /**
     * Work submitted here runs on the internal thread pool.
     */
    public static void execute(Runnable runnable) throws InterruptedException {
        internalThreadPool.execute(runnable);
    }

    public static void shutdown() {
        if (running.compareAndSet(true, false)) {
            // The null checks cover fields that were never set. The pool is stopped with
            // shutdownNow and the event executor with shutdown.
            if (internalThreadPool != null) {
                internalThreadPool.shutdownNow();
            }
            if (internalEventManager != null) {
                internalEventManager.shutdown();
            }
        }
    }
}
