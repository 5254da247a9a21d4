/*
 * Manages persistent storage for one JMS broker. It picks a journal, JDBC or anonymous set of
 * stores from the broker's persistence descriptor, then builds, initialises, starts and shuts down
 * eight store roles in fixed orders. BaseLifeCycle state transitions gate each phase and every
 * getter. Managers are cached per broker name in a static map, plus one local manager in a static
 * field, and switchStore swaps the local one with a cached one. In journal mode, records the
 * journal hands back arrive through recovered(), which routes each one by its leading int to the
 * registered store or queues it for deletion. reconnectJDBC suspends the engine and polls the
 * database until it answers again.
 */
package jeus.jms.server.store;

import jeus.jms.server.manager.ThreadExecuteManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.persistence.AnonymousGlobalOrderStore;
import jeus.jms.extension.ordering.persistence.GlobalOrderStore;
import jeus.jms.extension.ordering.persistence.JdbcGlobalOrderStore;
import jeus.jms.extension.ordering.persistence.JournalGlobalOrderStore;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.QueueSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.manager.TopicNonDurableSubscriptionManager;
import jeus.jms.server.store.anonymous.AnonymousDestinationStore;
import jeus.jms.server.store.anonymous.AnonymousDurableSubscriptionStore;
import jeus.jms.server.store.anonymous.AnonymousMessageStatusStore;
import jeus.jms.server.store.anonymous.AnonymousMessageStore;
import jeus.jms.server.store.anonymous.AnonymousSubscriptionMessageStore;
import jeus.jms.server.store.anonymous.AnonymousTransactionStore;
import jeus.jms.server.store.jdbc.DatabaseConstants;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionMessageStore;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionStore;
import jeus.jms.server.store.jdbc.JdbcMessageStatusStoreWrapper;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.JdbcTransactionStore;
import jeus.jms.server.store.jdbc.JdbcXASynchronization;
import jeus.jms.server.store.journal.DeleteUnrecognizedRecordWork;
import jeus.jms.server.store.journal.JournalMessageStatusStore;
import jeus.jms.server.store.journal.JournalMessageStore;
import jeus.jms.server.store.journal.JournalPersistenceStore;
import jeus.jms.server.store.journal.JournalSubscriptionMessageStore;
import jeus.jms.server.store.journal.JournalTransactionStore;
import jeus.jms.server.store.journal.JournalXASynchronization;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.store.StoreConnection;
import jeus.store.StoreFactory;
import jeus.store.StoreRecoveryListener;
import jeus.store.StoreRid;
import jeus.store.jdbc.DatabasePlatform;
import jeus.store.jdbc.DatabasePlatformFactory;
import jeus.store.jdbc.platform.DerbyPlatform;
import jeus.store.journal.JournalStore;
import jeus.store.journal.JournalStoreConfig;
import jeus.store.journal.JournalStoreFactory;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JmsJdbcStoreType;
import jeus.xml.binding.jeusDD.JmsJournalStoreType;
import jeus.xml.binding.jeusDD.JmsPersistenceStoreType;
import jeus.xml.binding.jeusDD.JmsThreadPoolType;
import jeus.xml.binding.jeusDD.PropertyType;

public class PersistenceStoreManager extends BaseLifeCycle implements
        DatabaseConstants, StoreRecoveryListener {
    private static final JeusLogger logger = LogUtils
            .getLogger(PersistenceStoreManager.class);

    /**
     * The local broker's manager. getInstance() creates it lazily, switchStore replaces it, and
     * shutdown clears it when this instance has isLocal set; every access is under the class lock.
     */
    private static PersistenceStoreManager storeManager;

    /**
     * Managers keyed by broker name, filled by getInstance(String) and drained by switchStore and
     * shutdown; static synchronized methods or a block on the class guard every access.
     */
    private static final Map<String, PersistenceStoreManager> storeManagerMap = new HashMap<String, PersistenceStoreManager>();

    /**
     * True only for the manager held in storeManager; switchStore flips it, and shutdown reads it
     * to decide whether to clear storeManager.
     */
    private boolean isLocal = false;

    private final String brokerName;

    /**
     * Always equal to the broker name; createTableName upper-cases it and turns hyphens into
     * underscores before adding a suffix.
     */
    private final String dbTablePrefix;

    /**
     * May be null, because the no-argument constructor stores whatever JMSConfig returns; null
     * makes initInternal build the anonymous stores and createXASynchronization return null in
     * non-journal mode.
     */
    private final JmsPersistenceStoreType descriptor;

    /**
     * The table-name fields below are derived in initInternal on each init and may then be
     * replaced by names from the journal or JDBC descriptor; until then they are null.
     */
    private String destinationTableName;

    private String durableSubscriptionTableName;

    private String messageTableName;

    private String messageStatusTableName;

    private String globalOrderTableName;

    private String subscriptionMessageTableName;

    private String transactionTableName;

    /**
     * Each store field below is assigned once per init by exactly one build method; several of
     * them can be wrappers around the same underlying object.
     */
    private DestinationStore destinationStore;

    private DurableSubscriptionStore durableSubscriptionStore;

    private MessageStore messageStore;

    private MessageStatusStore messageStatusStore;

    private GlobalOrderStore globalOrderStore;

    private QueueSubscriptionMessageStore queueSubscriptionMessageStore;

    private DurableSubscriptionMessageStore durableSubscriptionMessageStore;

    private TransactionStore transactionStore;

    /**
     * In JDBC mode this is the DataSource looked up through JNDI; in journal mode it is an
     * embedded Derby source under the journal base directory; anonymous mode leaves it as it was.
     */
    private DataSource jdbcSource;

    private DatabasePlatform jdbcPlatform;

    /**
     * Set only in journal mode; buildJournalStore closes any earlier source and connection before
     * replacing them, so a second init does not leave the old ones open.
     */
    private JournalStore journalSource;

    private StoreConnection journalConnection;

    /**
     * Lets only one thread run the reconnectJDBC polling loop; a concurrent caller sees the flag
     * already true and returns at once.
     */
    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    /**
     * Maps each journal record magic number, the int at the start of a record, to the store that
     * owns it; registerJournalPersistenceStore fills it, recovered reads it, shutdown clears it.
     */
    private final Map<Integer, JournalPersistenceStore> journalPersistenceStoreMap;

    /**
     * Null until the first init, then replaced on every init, so getDeleteQueue can return null
     * before that.
     */
    private LazyDeleteQueue deleteQueue;

    /**
     * Table names use the broker name as prefix.
     */
    private PersistenceStoreManager(String brokerName, JmsPersistenceStoreType descriptor) {
        this.brokerName = brokerName;
        this.dbTablePrefix = brokerName;
        this.descriptor = descriptor;
        // Journal stores are registered later, during buildJournalStore, not here.
        journalPersistenceStoreMap = new HashMap<Integer, JournalPersistenceStore>();
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7361_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7361_LEVEL, JeusMessage_JMS5._7361, brokerName);
        }
    }

    /**
     * Builds the local manager from the engine's current broker name and that broker's configured
     * descriptor, which is accepted even when null.
     */
    private PersistenceStoreManager() {
        this.isLocal = true;
        this.brokerName = JMSEngine.getJMSEngine().getBrokerName();
        this.dbTablePrefix = brokerName;
        this.descriptor = JMSConfig.getPersistenceStoreType(brokerName);
        journalPersistenceStoreMap = new HashMap<Integer, JournalPersistenceStore>();
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7361_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7361_LEVEL, JeusMessage_JMS5._7361, brokerName);
        }
    }

    /**
     * Returns the cached manager for the name or creates and caches one. When the broker has no
     * persistence store configuration it returns null and caches nothing, so a later call looks
     * the configuration up again.
     */
    public static synchronized PersistenceStoreManager getInstance(
            String brokerName) {
        PersistenceStoreManager manager = storeManagerMap.get(brokerName);
        if (manager == null) {
            JmsPersistenceStoreType storeType = JMSConfig
                    .getPersistenceStoreType(brokerName);
            if (storeType == null) {
                return null;
            }
            manager = new PersistenceStoreManager(brokerName, storeType);
            storeManagerMap.put(brokerName, manager);
        }
        return manager;
    }

    /**
     * Unlike the named variant, this never returns null: it creates the local manager even when no
     * descriptor exists.
     */
    public static synchronized PersistenceStoreManager getInstance() {
        if (storeManager == null) {
            storeManager = new PersistenceStoreManager();
        }
        return storeManager;
    }

    /**
     * Promotes one cached manager to local, chosen by HashMap iteration order, and demotes the
     * current local one into the map. Example: local A and map {B} become local B and map {A}, and
     * the engine's broker name becomes B. With an empty map it returns false and changes nothing.
     */
    public static synchronized boolean switchStore() {
        String old = JMSEngine.getJMSEngine().getBrokerName();
        Iterator<PersistenceStoreManager> iterator = storeManagerMap.values().iterator();
        if (!iterator.hasNext()) {
            return false;
        }
        PersistenceStoreManager manager = iterator.next();
        iterator.remove();
        PersistenceStoreManager oldManager = storeManager;
        // The demoted manager is keyed by the broker name the engine reported on entry, read
        // before setBrokerName changes it.
        if (oldManager != null) {
            oldManager.isLocal = false;
            storeManagerMap.put(old, oldManager);
        }
        manager.isLocal = true;
        storeManager = manager;
        JMSEngine.getJMSEngine().setBrokerName(manager.brokerName);
        return true;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /**
     * Moves FAILED or SHUTDOWN to INITIALIZING, builds and initialises the stores, then moves to
     * INITIALIZED. On any exception the state becomes FAILED and the exception is rethrown; since
     * FAILED is an accepted starting state, init can be tried again.
     */
    public void init() throws Exception {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7362_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7362_LEVEL, JeusMessage_JMS5._7362, getLocalBrokerName());
        }
        commitState(new State[]{State.FAILED, State.SHUTDOWN}, State.INITIALIZING);
        try {
            initInternal();
            commitState(State.INITIALIZING, State.INITIALIZED);
        } catch (Exception e) {
            commitState(State.INITIALIZING, State.FAILED);
            throw e;
        }
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7373_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7373_LEVEL, JeusMessage_JMS5._7373, getLocalBrokerName());
        }
    }

    private void initInternal() throws Exception {
        // The delete queue runs on the internal serial executor of the engine that starts the
        // stores (made here, not when the manager is made: an engine started again has new ones).
        deleteQueue = new LazyDeleteQueue(ThreadExecuteManager.getInternalSerialExecutor());
        // create table names.
        destinationTableName = createTableName("_DEST");
        durableSubscriptionTableName = createTableName("_DSUB");
        messageTableName = createTableName("_MESG");
        messageStatusTableName = createTableName("_MSGS");
        globalOrderTableName = createTableName("_GLOR");
        subscriptionMessageTableName = createTableName("_SMSG");
        transactionTableName = createTableName("_TRAN");
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7365_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7365_LEVEL, JeusMessage_JMS5._7365,
                    new String[]{getLocalBrokerName(),
                            destinationTableName,
                            durableSubscriptionTableName,
                            messageTableName,
                            subscriptionMessageTableName,
                            transactionTableName});
        }

        // create persistence stores.
        if (this.descriptor != null && descriptor.isSetJournal()) {
            buildJournalStore(descriptor.getJournal());
        } else if (this.descriptor != null && descriptor.isSetJdbc()) {
            buildJdbcStore(descriptor.getJdbc());
        } else {
            buildAnonymousStore();
        }

        // Every store is built before any init runs; an exception from any init stops the rest and
        // reaches init, which marks the manager FAILED.
        transactionStore.init();
        durableSubscriptionMessageStore.init();
        queueSubscriptionMessageStore.init();
        messageStore.init();
        messageStatusStore.init();
        globalOrderStore.init();
        durableSubscriptionStore.init();
        destinationStore.init();
    }

    /**
     * One AnonymousSubscriptionMessageStore plays both subscription roles: it is used directly for
     * queues and through DurableSubscriptionMessageStoreWrapper for durable subscriptions.
     */
    private void buildAnonymousStore() {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7368_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7368_LEVEL, JeusMessage_JMS5._7368, getLocalBrokerName());
        }
        destinationStore = new AnonymousDestinationStore(this);
        durableSubscriptionStore = new AnonymousDurableSubscriptionStore(this);
        messageStore = new AnonymousMessageStore(this);
        messageStatusStore = new AnonymousMessageStatusStore(this);
        globalOrderStore = new AnonymousGlobalOrderStore(this);
        AnonymousSubscriptionMessageStore subscriptionMessageStore = new AnonymousSubscriptionMessageStore(this);
        queueSubscriptionMessageStore = subscriptionMessageStore;
        durableSubscriptionMessageStore = new DurableSubscriptionMessageStoreWrapper(subscriptionMessageStore);
        transactionStore = new AnonymousTransactionStore(this);
    }

    /**
     * Opens the journal under a base directory and builds the stores on top of it. Destinations
     * and durable subscriptions go to an embedded Derby database beside the journal; messages,
     * subscription messages, statuses, global order and transactions go to the journal, and each
     * of those is registered for recovery dispatch.
     */
    private void buildJournalStore(JmsJournalStoreType journalDescriptor)
            throws Exception {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7366_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7366_LEVEL, JeusMessage_JMS5._7366, getLocalBrokerName());
        }
        // Defaults are filled into the descriptor first, so the log file counts and size read
        // below are never unset.
        XmlUtils.fillDefault(journalDescriptor);

        String serverName = getBrokerName();
        String baseDir = journalDescriptor.getBaseDir();

        File baseDirFile;

        ServerContext serverContext = Server.getInstance().getRuntimeContext();

        // With no base dir the journal lives at <domain dir>/servers/<broker
        // name>/.workspace/jeusmq. A relative base dir is resolved against the domain root, so
        // "data/jms" becomes <root>/data/jms.
        if (baseDir == null) {
            baseDirFile = new File(serverContext
                    .getDomainNameDir(serverContext.getDomainName())
                    + File.separator
                    + "servers"
                    + File.separator
                    + serverName
                    + File.separator
                    + ".workspace"
                    + File.separator + "jeusmq");
        } else {
            baseDirFile = new File(baseDir);

            if (!baseDirFile.isAbsolute()) {
                baseDirFile = new File(serverContext.currentDomain()
                        .getRootPath(), baseDir);
            }
        }

        baseDir = baseDirFile.getAbsolutePath();

        JournalStoreFactory storeFactory = (JournalStoreFactory) StoreFactory
                .getStoreFactory("journal");

        JournalStoreConfig config = (JournalStoreConfig) storeFactory
                .createStoreConfig(baseDir);

        config.setInitialLogFileCount(journalDescriptor.getInitialLogFileCount());
        config.setMaxLogFileCount(journalDescriptor.getMaxLogFileCount());
        config.setLogFileSize(journalDescriptor.getLogFileSize());

        boolean setMaxWaitingThreadCount = false;

        if (journalDescriptor.isSetProperty()) {
            List<PropertyType> props = journalDescriptor.getProperty();

            // Every property is copied to the config as is; only the trimmed key is compared, to
            // note whether the maximum waiting thread count was set explicitly.
            for (PropertyType property : props) {
                if ("jeus.store.journal.max-waiting-thread-count".equals(property
                        .getKey().trim())) {
                    setMaxWaitingThreadCount = true;
                }

                config.setProperty(property.getKey(), property.getValue());
            }
        }

        // Without an explicit property, the waiting thread count is raised to at least the JMS
        // thread pool's max, or its min when max is unset, and never lowered. Example: a config
        // value of 10 and a pool max of 50 give 50.
        if (!setMaxWaitingThreadCount) {
            JmsThreadPoolType threadPoolType = JMSConfig.getThreadPoolType();
            if (threadPoolType != null) {
                if (threadPoolType.isSetMax()) {
                    config.setMaxWaitingThreadCount(Math.max(config
                            .getMaxWaitingThreadCount(), threadPoolType.getMax()
                            .intValue()));
                } else {
                    config.setMaxWaitingThreadCount(Math.max(config
                            .getMaxWaitingThreadCount(), threadPoolType.getMin()
                            .intValue()));
                }
            }
        }

        if (journalConnection != null) {
            try {
                journalConnection.close();
            } catch (Exception ignore) {
            }
        }
        if (journalSource != null) {
            try {
                journalSource.close();
            } catch (Exception ignore) {
            }
        }
        journalSource = (JournalStore) storeFactory.createStore(config);
        journalConnection = journalSource
                .createConnection(JeusJMSProperties.JEUSMQ_DEFAULT_STORE_CONNETION_NAME);
        // Registering this manager as the recovery listener is what routes records from the
        // journal into recovered().
        journalConnection.registerRecoveryListener(this);

        // Only these two names can be overridden in journal mode, because only these two tables
        // live in the embedded database.
        if (journalDescriptor.isSetDestinationTable()) {
            destinationTableName = journalDescriptor.getDestinationTable();
        }

        if (journalDescriptor.isSetDurableSubscriptionTable()) {
            durableSubscriptionTableName = journalDescriptor
                    .getDurableSubscriptionTable();
        }

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7369_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7369_LEVEL, JeusMessage_JMS5._7369,
                    new String[]{getLocalBrokerName(),
                            destinationTableName,
                            durableSubscriptionTableName});
        }

        // create embedded db.
        File dir = new File(JeusEnvironment.currentServerContext().getEmbeddedDerbyLogDirPath());
        // mkdir creates just the last directory level and its result is not checked.
        if (!dir.exists()) {
            dir.mkdir();
        }

        // The embedded database lives in "db" under the journal base directory. The connection
        // only serves platform setup and is always closed afterwards.
        File dbDir = new File(config.getBaseDir(), "db");
        jdbcSource = DerbyPlatform.getEmbeddedDataSource(dbDir
                .getAbsolutePath());
        jdbcPlatform = new DerbyPlatform();
        Connection conn = jdbcSource.getConnection();
        try {
            jdbcPlatform.init(conn);
        } finally {
            conn.close();
        }

        destinationStore = new JdbcDestinationStore(this, destinationTableName);
        durableSubscriptionStore = new JdbcDurableSubscriptionStore(this,
                destinationStore, durableSubscriptionTableName);

        JournalMessageStore journalMessageStore = new JournalMessageStore(this,
                durableSubscriptionStore);
        // Each journal-backed store is registered right after it is built, so recovered() can find
        // it by magic number.
        registerJournalPersistenceStore(journalMessageStore);
        messageStore = journalMessageStore;

        JournalSubscriptionMessageStore journalSubscriptionMessageStore = new JournalSubscriptionMessageStore(
                this, journalMessageStore);
        registerJournalPersistenceStore(journalSubscriptionMessageStore);
        // A single journal subscription message store serves both roles: queues use it through
        // QueueSubscriptionMessageStoreWrapper and durable subscriptions use it directly.
        queueSubscriptionMessageStore = new QueueSubscriptionMessageStoreWrapper(
                journalSubscriptionMessageStore);
        durableSubscriptionMessageStore = journalSubscriptionMessageStore;

        JournalMessageStatusStore journalMessageStatusStore = new JournalMessageStatusStore(
                this, journalMessageStore, journalSubscriptionMessageStore);
        registerJournalPersistenceStore(journalMessageStatusStore);
        messageStatusStore = journalMessageStatusStore;

        JournalGlobalOrderStore journalGlobalOrderStore = new JournalGlobalOrderStore(
                this, journalMessageStore, journalMessageStatusStore);
        registerJournalPersistenceStore(journalGlobalOrderStore);
        globalOrderStore = journalGlobalOrderStore;

        JournalTransactionStore journalTransactionStore = new JournalTransactionStore(
                this, journalGlobalOrderStore);
        registerJournalPersistenceStore(journalTransactionStore);
        transactionStore = journalTransactionStore;
    }

    private void buildJdbcStore(JmsJdbcStoreType jdbcDescriptor) throws Exception {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7367_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7367_LEVEL, JeusMessage_JMS5._7367, getLocalBrokerName());
        }
        // Five table names can be overridden here; the message status and global order tables keep
        // the names derived from the broker prefix.
        String dataSourceName = jdbcDescriptor.getDataSource();

        if (jdbcDescriptor.isSetDestinationTable()) {
            destinationTableName = jdbcDescriptor.getDestinationTable();
        }

        if (jdbcDescriptor.isSetDurableSubscriptionTable()) {
            durableSubscriptionTableName = jdbcDescriptor
                    .getDurableSubscriptionTable();
        }

        if (jdbcDescriptor.isSetMessageTable()) {
            messageTableName = jdbcDescriptor.getMessageTable();
        }

        if (jdbcDescriptor.isSetSubscriptionMessageTable()) {
            subscriptionMessageTableName = jdbcDescriptor
                    .getSubscriptionMessageTable();
        }

        if (jdbcDescriptor.isSetTransactionTable()) {
            transactionTableName = jdbcDescriptor.getTransactionTable();
        }

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7370_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7370_LEVEL, JeusMessage_JMS5._7370,
                    new String[]{getLocalBrokerName(),
                            destinationTableName,
                            durableSubscriptionTableName,
                            messageTableName,
                            subscriptionMessageTableName,
                            transactionTableName});
        }
        // A failed JNDI lookup throws out of init, unlike a failure to open a connection, which is
        // retried.
        Context initCtx = new InitialContext();
        jdbcSource = (DataSource) initCtx.lookup(dataSourceName);
        // Retries until a connection can be opened. A failure to open one is retried after a wait
        // interval, so init does not fail on an unavailable database. It waits instead. Platform
        // lookup or initialisation failures end init.
        do {
            Connection con;
            try {
                con = jdbcSource.getConnection();
            } catch (SQLException e) {
                if (logger.isLoggable(JeusMessage_JMS5._7380_LEVEL)) {
                    logger.log(JeusMessage_JMS5._7380_LEVEL, JeusMessage_JMS5._7380,
                            JeusJMSProperties.CHECK_STORE_WAIT_TIME, e);
                }
                try {
                    Thread.sleep(JeusJMSProperties.CHECK_STORE_WAIT_TIME);
                } catch (InterruptedException ignore) {
                }
                // Inside a do-while, continue jumps to the while(true) test, which starts the next
                // attempt.
                continue;
            }
            try {
                // The platform is picked from the live connection; the finally closes the
                // connection even if detection or setup throws, and that exception leaves the loop
                // and fails init.
                jdbcPlatform = DatabasePlatformFactory.findPlatform(con);
                jdbcPlatform.init(con);
            } finally {
                con.close();
            }
            break;
        } while (true);
        destinationStore = new JdbcDestinationStore(this, destinationTableName);
        durableSubscriptionStore = new JdbcDurableSubscriptionStore(this,
                destinationStore, durableSubscriptionTableName);
        // One JdbcMessageStore is shared, directly or wrapped, by the message, queue subscription,
        // durable subscription message, message status and global order roles.
        JdbcMessageStore jdbcMessageStore = new JdbcMessageStore(this,
                durableSubscriptionStore, messageTableName);
        messageStore = jdbcMessageStore;
        queueSubscriptionMessageStore = new QueueSubscriptionMessageStoreWrapper(
                jdbcMessageStore);
        durableSubscriptionMessageStore = new JdbcDurableSubscriptionMessageStore(
                this, jdbcMessageStore, subscriptionMessageTableName);
        messageStatusStore = new JdbcMessageStatusStoreWrapper(this,
                jdbcMessageStore, messageStatusTableName);
        transactionStore = new JdbcTransactionStore(this,
                durableSubscriptionMessageStore, transactionTableName);
        globalOrderStore = new JdbcGlobalOrderStore(this, jdbcMessageStore,
                transactionStore, globalOrderTableName);
    }

    /**
     * Maps every magic number the store declares to that store; if two stores declare the same
     * number, the later registration replaces the earlier one.
     */
    private void registerJournalPersistenceStore(JournalPersistenceStore store) {
        int[] magics = store.getMagicNumbers();
        for (int magic : magics) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7371_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7371_LEVEL, JeusMessage_JMS5._7371,
                        new String[]{String.valueOf(magic), store.getDataClassForMagicNumber(magic).getSimpleName()});
            }
            journalPersistenceStoreMap.put(magic, store);
        }
    }

    /**
     * Example: prefix "a-b" and postfix "_MESG" give "A_B_MESG".
     */
    private String createTableName(String postfix) {
        return dbTablePrefix.toUpperCase().replaceAll("-", "_") + postfix;
    }

    // db config getter

    public String getDestinationTableName() {
        // The table-name getters need at least INITIALIZING, because the names are assigned during
        // initInternal.
        checkMinState(State.INITIALIZING);
        return destinationTableName;
    }

    public String getDurableSubscriptionTableName() {
        checkMinState(State.INITIALIZING);
        return durableSubscriptionTableName;
    }

    public String getMessageTableName() {
        checkMinState(State.INITIALIZING);
        return messageTableName;
    }

    public String getSubscriptionMessageTableName() {
        checkMinState(State.INITIALIZING);
        return subscriptionMessageTableName;
    }

    // store getter

    public DestinationStore getDestinationStore() {
        // The store getters need INITIALIZED, so a caller never gets a store before it has been
        // built and its init has finished.
        checkMinState(State.INITIALIZED);
        return destinationStore;
    }

    public DurableSubscriptionStore getDurableSubscriptionStore() {
        checkMinState(State.INITIALIZED);
        return durableSubscriptionStore;
    }

    public TransactionStore getTransactionStore() {
        checkMinState(State.INITIALIZED);
        return transactionStore;
    }

    public MessageStore getMessageStore() {
        checkMinState(State.INITIALIZED);
        return messageStore;
    }

    public MessageStatusStore getMessageStatusStore() {
        checkMinState(State.INITIALIZED);
        return messageStatusStore;
    }

    public GlobalOrderStore getGlobalOrderStore() {
        checkMinState(State.INITIALIZED);
        return globalOrderStore;
    }

    public DurableSubscriptionMessageStore getDurableSubscriptionMessageStore() {
        checkMinState(State.INITIALIZED);
        return durableSubscriptionMessageStore;
    }

    public QueueSubscriptionMessageStore getQueueSubscriptionMessageStore() {
        checkMinState(State.INITIALIZED);
        return queueSubscriptionMessageStore;
    }

    // getter converting StoreAdaptor

    public MessageStatusStoreAdaptor createMessageStatusStoreAdaptor() {
        // Each create call returns a fresh adaptor over the current store, so adaptors made before
        // a re-init keep pointing at the old stores.
        checkMinState(State.INITIALIZED);
        return new MessageStatusStoreAdaptor(messageStatusStore);
    }

    public QueueMessageStoreAdaptor createQueueMessageStoreAdaptor(
            QueueManager queueManager) {
        checkMinState(State.INITIALIZED);
        return new QueueMessageStoreAdaptor(messageStore, queueManager);
    }

    public QueueSubscriptionMessageStoreAdaptor createQueueSubscriptionMessageStoreAdaptor(
            QueueSubscriptionManager subscriptionManager) {
        checkMinState(State.INITIALIZED);
        return new QueueSubscriptionMessageStoreAdaptor(subscriptionManager);
    }

    public TopicMessageStoreAdaptor createTopicMessageStoreAdaptor(
            TopicManager topicManager) {
        checkMinState(State.INITIALIZED);
        return new TopicMessageStoreAdaptor(messageStore, topicManager);
    }

    public NonDurableSubscriptionMessageStoreAdaptor createNonDurableSubscriptionMessageStoreAdaptor(
            TopicNonDurableSubscriptionManager subscriptionManager) {
        checkMinState(State.INITIALIZED);
        return new NonDurableSubscriptionMessageStoreAdaptor(subscriptionManager);
    }

    public DurableSubscriptionMessageStoreAdaptor createDurableSubscriptionMessageStoreAdaptor(
            TopicDurableSubscriptionManager subscriptionManager) {
        checkMinState(State.INITIALIZED);
        return new DurableSubscriptionMessageStoreAdaptor(
                durableSubscriptionMessageStore, subscriptionManager);
    }

    public TransactionStoreAdaptor createTransactionStoreAdaptor() {
        checkMinState(State.INITIALIZED);
        return new TransactionStoreAdaptor(transactionStore);
    }

    /**
     * Collects the writes the stores defer during one XA phase. Null for anonymous stores, which
     * defer nothing.
     */
    public XASynchronization createXASynchronization() {
        // The journal connection is checked first: in journal mode jdbcSource is also set, but the
        // journal synchronization is returned. JDBC mode is recognised from the descriptor, not
        // from jdbcSource.
        checkMinState(State.INITIALIZED);
        if (journalConnection != null) {
            return new JournalXASynchronization(journalConnection);
        }
        if (descriptor != null && descriptor.isSetJdbc()) {
            return new JdbcXASynchronization(jdbcSource);
        }
        return null;
    }

    /**
     * Moves INITIALIZED to STARTING and starts the stores in a fixed order, with the journal
     * source started after the destination and durable subscription stores and before the
     * journal-backed ones. On any exception the state becomes FAILED and the exception is
     * rethrown.
     */
    public void start() throws Exception {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7363_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7363_LEVEL, JeusMessage_JMS5._7363, getLocalBrokerName());
        }
        try {
            commitState(State.INITIALIZED, State.STARTING);
            destinationStore.start();
            durableSubscriptionStore.start();
            if (journalSource != null) {
                journalSource.start();
            }
            messageStore.start();
            queueSubscriptionMessageStore.start();
            durableSubscriptionMessageStore.start();
            messageStatusStore.start();
            transactionStore.start();
            globalOrderStore.start();
            deleteQueue.start();
            commitState(State.STARTING, State.STARTED);
        } catch (Exception e) {
            commitState(State.STARTING, State.FAILED);
            throw e;
        }
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7374_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7374_LEVEL, JeusMessage_JMS5._7374, brokerName);
        }
    }

    /**
     * Returns at once when already SHUTDOWN; otherwise it accepts FAILED, INITIALIZED or STARTED.
     * Each store is shut down inside its own try, so one failure is logged and the others still
     * run, and a null check skips stores that a failed build never created.
     */
    public synchronized void shutdown() {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7364_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7364_LEVEL, JeusMessage_JMS5._7364, brokerName);
        }
        if (isState(State.SHUTDOWN)) {
            return;
        }
        commitState(new State[]{State.FAILED, State.INITIALIZED, State.STARTED}, State.SHUTTING_DOWN);
        deleteQueue.shutdown();
        try {
            if (destinationStore != null) {
                destinationStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, destinationStore, e);
            }
        }
        try {
            if (durableSubscriptionStore != null) {
                durableSubscriptionStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, durableSubscriptionStore, e);
            }
        }
        try {
            if (globalOrderStore != null) {
                globalOrderStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, globalOrderStore, e);
            }
        }
        try {
            if (transactionStore != null) {
                transactionStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, transactionStore, e);
            }
        }
        try {
            if (messageStatusStore != null) {
                messageStatusStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, messageStatusStore, e);
            }
        }
        try {
            if (messageStore != null) {
                messageStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, messageStore, e);
            }
        }
        try {
            if (queueSubscriptionMessageStore != null) {
                queueSubscriptionMessageStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, queueSubscriptionMessageStore, e);
            }
        }
        try {
            if (durableSubscriptionMessageStore != null) {
                durableSubscriptionMessageStore.shutdown();
            }
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, durableSubscriptionMessageStore, e);
            }
        }
        // Cleared so that nothing stays mapped to the stores that were just shut down.
        journalPersistenceStoreMap.clear();
        if (journalConnection != null) {
            try {
                journalConnection.close();
            } catch (Exception e) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7376_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._7376_LEVEL, JeusMessage_JMS5._7376, journalConnection, e);
                }
            }
        }
        if (journalSource != null) {
            try {
                journalSource.close();
            } catch (Exception e) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7377_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._7377_LEVEL, JeusMessage_JMS5._7377, journalSource, e);
                }
            }
        }
        // The embedded Derby database is shut down only in journal mode, where this manager
        // created it; a JDBC source from JNDI is left as it is.
        if (descriptor != null && descriptor.isSetJournal()) {
            DerbyPlatform.shutdownEmbeddedDataSource(jdbcSource);
        }
        // Taking the class lock, as the static methods do, keeps this removal from interleaving
        // with getInstance or switchStore.
        synchronized (PersistenceStoreManager.class) {
            if (isLocal) {
                storeManager = null;
            }
            storeManagerMap.remove(brokerName);
        }
        commitState(State.SHUTTING_DOWN, State.SHUTDOWN);
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7375_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7375_LEVEL, JeusMessage_JMS5._7375, getLocalBrokerName());
        }
    }

    public DataSource getJdbcSource() {
        checkMinState(State.INITIALIZING);
        return jdbcSource;
    }

    /**
     * Unlike the other accessors this has no state check and returns null until a journal or JDBC
     * build has set the platform.
     */
    public DatabasePlatform getJdbcPlatform() {
        return jdbcPlatform;
    }

    public StoreConnection getJournalConnection() {
        checkMinState(State.INITIALIZING);
        return journalConnection;
    }

    public String getLocalBrokerName() {
        return brokerName;
    }

    public JmsPersistenceStoreType getDescriptor() {
        return descriptor;
    }

    public LazyDeleteQueue getDeleteQueue() {
        return deleteQueue;
    }

    @Override
    public String toString() {
        return "PersistenceStoreManager for broker [" + brokerName + "]";
    }

    /**
     * Reads the magic number at absolute index 0, which leaves the buffer position unchanged for
     * the store that handles the record. A record with an unknown magic number is logged and
     * queued for deletion through the journal connection instead of being dropped.
     */
    public void recovered(StoreRid storeRid, ByteBuffer byteBuffer) {
        JournalPersistenceStore store = journalPersistenceStoreMap
                .get(byteBuffer.getInt(0));
        if (store != null) {
            store.recovered(storeRid, byteBuffer);
        } else {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7372_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._7372_LEVEL, JeusMessage_JMS5._7372, storeRid);
            }
            deleteQueue.enqueue(new DeleteUnrecognizedRecordWork(messageStore,
                    journalConnection, storeRid));
        }
    }

    /**
     * Returns at once with no JDBC source, which includes anonymous mode. Otherwise it suspends
     * the engine, ignoring any failure, and polls forever: it sleeps first, then opens a
     * connection and checks that the destination table exists. Only when the check succeeds does
     * it stop, clear the flag and resume the engine.
     */
    public void reconnectJDBC() {
        if (jdbcSource == null) {
            return;
        }
        if (!reconnecting.compareAndSet(false, true)) {
            return;
        }
        try {
            try {
                JMSEngine.getJMSEngine().suspend();
            } catch (Throwable ignore) {
            }
            if (logger.isLoggable(JeusMessage_JMS5._7378_LEVEL)) {
                logger.log(JeusMessage_JMS5._7378_LEVEL, JeusMessage_JMS5._7378);
            }
            do {
                try {
                    Thread.sleep(JeusJMSProperties.CHECK_STORE_WAIT_TIME);
                } catch (InterruptedException ignore) {
                }
                Connection con = null;
                try {
                    con = jdbcSource.getConnection();
                    // Success means a non-null connection on which the destination table is found;
                    // anything else waits for the next round.
                    if (con != null
                            && DatabasePlatform.checkTable(con,
                            destinationTableName)) {
                        if (logger.isLoggable(JeusMessage_JMS5._7379_LEVEL)) {
                            logger.log(JeusMessage_JMS5._7379_LEVEL, JeusMessage_JMS5._7379);
                        }
                        break;
                    } else {
                        if (logger.isLoggable(JeusMessage_JMS5._7380_LEVEL)) {
                            logger.log(JeusMessage_JMS5._7380_LEVEL, JeusMessage_JMS5._7380,
                                    JeusJMSProperties.CHECK_STORE_WAIT_TIME);
                        }
                        // fall-through and wait for the next check interval.
                    }
                } catch (SQLException e) {
                    if (logger.isLoggable(JeusMessage_JMS5._7380_LEVEL)) {
                        logger.log(JeusMessage_JMS5._7380_LEVEL, JeusMessage_JMS5._7380,
                                JeusJMSProperties.CHECK_STORE_WAIT_TIME, e);
                    }
                    // fall-through and wait for the next check interval.
                } catch (Throwable ignore) {

                } finally {
                    // The connection is closed after every attempt, whether it succeeded, failed
                    // or threw.
                    if (con != null) {
                        try {
                            con.close();
                        } catch (SQLException ignore) {
                        }
                    }

                }
            } while (true);
        } finally {
            // The flag is cleared before resume, so a new reconnect request can start while the
            // engine is still resuming.
            reconnecting.set(false);
        }
        try {
            // A failure to resume is only logged; the method then returns normally.
            JMSEngine.getJMSEngine().resume();
        } catch (JMSException e) {
            if (logger.isLoggable(JeusMessage_JMS5._7381_LEVEL)) {
                logger.log(JeusMessage_JMS5._7381_LEVEL, JeusMessage_JMS5._7381, e);
            }
        }
    }
}
