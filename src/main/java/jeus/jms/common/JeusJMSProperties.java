/*
 * Every value is read into a static field when the class is loaded, so setting a property later
 * changes nothing. Integer.getInteger and Long.getLong fall back to the default when the property
 * is missing or not a number; Boolean.getBoolean gives true only for "true", in any letter case.
 * The private values are reached through the static getters below.
 */
package jeus.jms.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tuning values read once from system properties named jeus.jms.*, each with the default the
 * broker and the client use when the property is not set.
 */
public class JeusJMSProperties {

	// engine and produce pipeline
	public static final boolean DISRUPTOR_ENABLE = Boolean.getBoolean("jeus.jms.disruptor.enable");
	public static final int PRODUCE_RING_BUFFER_SIZE = Integer.getInteger("jeus.jms.produce.ringBufferSize", 0);
	/** non-interrupt, sleeping, blocking, busy-spin or yield. */
	public static final String PRODUCE_WAIT_STRATEGY_TYPE = System.getProperty("jeus.jms.produce.waitStrategy", "sleeping");
	/**
	 * A missing or unparsable property leaves this at Integer.MAX_VALUE.
	 */
	public static final int THREAD_POOL_QUEUE_SIZE = Integer.getInteger("jeus.jms.threadPool.queueSize", Integer.MAX_VALUE);
	public static final boolean OPTIMIZED_PRODUCE = Boolean.getBoolean("jeus.jms.optimizedProduce");
	public static final boolean FORCED_PERSISTENT = Boolean.getBoolean("jeus.jms.forcedPersistent");
	public static final long DEFAULT_PRODUCTION_SUSPEND_WAIT_TIME = Long.getLong("jeus.jms.productionSuspendWaitTime", 0L);
	public static final int DEFAULT_REDELIVERY_LIMIT = Integer.getInteger("jeus.jms.redeliveryLimit", 3);
	public static final boolean CREATE_FACILITY_MBEANS = Boolean.getBoolean("jeus.jms.server.create-facility-mbeans");
	public static final long QUEUE_BROWSER_CACHE_KEEP_ALIVE_TIME = Long.getLong("jeus.jms.queueBrowser.cacheKeepAliveTime", 60000L);
	public static final int MAX_MESSAGE_VIEW_SIZE = Integer.getInteger("jeus.jms.maxMessageViewSize", 1024);

	// event listeners, named by class
	public static final String SERVER_MESSAGE_EVENT_LISTENER = System.getProperty("jeus.jms.serverMessageEventListener");
	public static final String SUBSCRIPTION_MESSAGE_EVENT_LISTENER = System.getProperty("jeus.jms.subscriptionMessageEventListener");
	public static final String TRANSMIT_EVENT_LISTENER = System.getProperty("jeus.jms.transmitEventListener");

	// AMQP 1.0 listener
	public static final boolean USE_AMQP_LISTENER = Boolean.getBoolean("jeus.jms.amqp.enable");
	public static final int AMQP_LISTEN_PORT = Integer.getInteger("jeus.jms.amqp.port", 5672);

	// stores
	public static final boolean DELETE_TABLES_ON_START = Boolean.getBoolean("jeus.jms.store.deleteTablesOnStart");
	public static final int MAX_BATCH_UPDATE_SIZE = Integer.getInteger("jeus.jms.store.maxBatchUpdateSize", 100);
	public static final long BATCH_UPDATE_WAIT_TIME = Long.getLong("jeus.jms.store.batchUpdateWaitTime", 0L);
	public static final long CHECK_STORE_WAIT_TIME = Long.getLong("jeus.jms.store.checkWaitTime", 5000L);
	public static final String JEUSMQ_DEFAULT_STORE_CONNETION_NAME = System.getProperty("jeus.jms.store.connectionName", "JEUSMQ_DEFAULT");

	// transport and messages
	public static final boolean USE_BLOCKING_SOCKET = Boolean.getBoolean("jeus.jms.useBlockingSocket");
	public static final boolean USE_BATCH_MESSAGE = Boolean.getBoolean("jeus.jms.useBatchMessage");
	public static final int MAX_BATCH_SIZE = Integer.getInteger("jeus.jms.maxBatchSize", 32);
	public static final int FILE_MESSAGE_BLOCK_SIZE = Integer.getInteger("jeus.jms.fileMessageBlockSize", 64 * 1024);
	public static final boolean REMOVE_FILE_AFTER_ON_MESSAGE = Boolean.getBoolean("jeus.jms.removeFileAfterOnMessage");
	public static final boolean DEBUG_TRANSFORMER = Boolean.getBoolean("jeus.jms.debugTransformer");

	// client
	public static final long DEFAULT_REQUEST_BLOCKING_TIME = Long.getLong("jeus.jms.requestBlockingTime", 30000L);
	public static final long DEFAULT_RECONNECT_INTERVAL = Long.getLong("jeus.jms.reconnectInterval", 500L);
	public static final long SINGLE_SERVER_ENTRY_SHUTDOWN_DELAY = Long.getLong("jeus.jms.serverEntryShutdownDelay", 1000L);
	public static final boolean SEND_WITH_LPQ_ONLY = Boolean.getBoolean("jeus.jms.lpq.only");
	private static final long CLIENT_CONNECT_TIMEOUT = Long.getLong("jeus.jms.client.connectTimeout", 5000L);
	private static final String LPQ_CONFIG = System.getProperty("jeus.jms.lpq.config");
	/**
	 * A comma-separated list of factory names; the parts are not trimmed, so "A, B" holds "A" and
	 * " B", and a name matches only exactly.
	 */
	private static final Set<String> LPQ_FACTORIES = new HashSet<String>(
			Arrays.asList(System.getProperty("jeus.jms.lpq.connectionFactories", "").split(",")));

	/**
	 * Shared by every caller of getNextPartialID; incrementAndGet keeps concurrent callers from
	 * getting the same counter value.
	 */
	private static final AtomicInteger partialID = new AtomicInteger();

	public static long getClientConnectTimeout() {
		return CLIENT_CONNECT_TIMEOUT;
	}

	/**
	 * Next ID for a message sent in parts; 0 means "not partial" and is never returned.
	 */
	public static short getNextPartialID() {
		// The cast keeps the low 16 bits: counter 32768 gives -32768, and each multiple of 65536
		// gives 0, which the loop skips by taking the next number, so counter 65536 is followed by
		// an ID of 1.
		short id;
		do {
			// The counter itself wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, whose low 16
			// bits are 0, so that step is skipped the same way.
			id = (short) partialID.incrementAndGet();
		} while (id == 0);
		return id;
	}

	public static boolean isConnectionFactoryForLPQ(String name) {
		// Null is answered false without looking into the set.
		return name != null && LPQ_FACTORIES.contains(name);
	}

	public static boolean isLPQConfigFound() {
		// Only tells whether jeus.jms.lpq.config was set; the folder it names is not checked.
		return LPQ_CONFIG != null;
	}

	/** The folder where the local persistent queue keeps its messages, or null for the default. */
	public static String getLPQConfig() {
		return LPQ_CONFIG;
	}
}
