package jeus.jms.server.store;

import java.util.concurrent.atomic.AtomicLong;

import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Base of the store parts. start() runs startInternal (tables), recover (read back what was
 * stored), prepareInternal (raise the ID generator) and then the store is STARTED. Resolution hands
 * what is left over to the managers; it runs once this store is STARTED and every store built on it
 * (that named it as the store it depends on) has resolved, since those claim items from its
 * recovered data first. Then the store it depends on gets its turn. So the chain resolves from the
 * last built store down to the destination store, whatever order the stores are started in.
 */
public abstract class BasePersistenceStore extends BaseLifeCycle implements PersistenceStore {
    private static final JeusLogger logger = LogUtils.getLogger(BasePersistenceStore.class);

    protected final PersistenceStoreManager storeManager;

    private final BasePersistenceStore dependentStore;

    private int dependants;

    private int unresolvedDependants;

    private boolean resolved;

    private final AtomicLong idGenerator = new AtomicLong();

    protected BasePersistenceStore(PersistenceStoreManager storeManager, PersistenceStore dependentStore) {
        this.storeManager = storeManager;
        if (dependentStore instanceof BasePersistenceStore) {
            this.dependentStore = (BasePersistenceStore) dependentStore;
            this.dependentStore.addDependant();
        } else {
            this.dependentStore = null;
        }
    }

    private synchronized void addDependant() {
        dependants++;
        unresolvedDependants++;
    }

    public void init() throws Exception {
        commitState(new State[] { State.FAILED, State.SHUTDOWN }, State.INITIALIZING);
        commitState(State.INITIALIZING, State.INITIALIZED);
    }

    public void start() throws Exception {
        commitState(State.INITIALIZED, State.STARTING);
        try {
            startInternal();
            recover();
            prepareInternal();
        } catch (Throwable e) {
            commitState(State.STARTING, State.FAILED);
            throw (e instanceof Exception) ? (Exception) e : new JMSStoreException(e.toString(), e);
        }
        commitState(State.STARTING, State.STARTED);
        resolve(false);
    }

    /**
     * Called with dependantResolved true when a store built on this one has resolved.
     */
    private void resolve(boolean dependantResolved) throws Exception {
        synchronized (this) {
            if (dependantResolved) {
                unresolvedDependants--;
            }
            if (resolved || unresolvedDependants > 0 || !isState(State.STARTED)) {
                return;
            }
            resolved = true;
        }
        try {
            resolveInternal();
        } catch (Throwable e) {
            handleException(e);
            throw (e instanceof Exception) ? (Exception) e : new JMSStoreException(e.toString(), e);
        }
        if (dependentStore != null) {
            dependentStore.resolve(true);
        }
    }

    public void shutdown() throws Exception {
        if (isState(State.SHUTDOWN)) {
            return;
        }
        commitState(new State[] { State.FAILED, State.INITIALIZED, State.STARTING, State.STARTED }, State.SHUTTING_DOWN);
        synchronized (this) {
            resolved = false;
            unresolvedDependants = dependants;
        }
        commitState(State.SHUTTING_DOWN, State.SHUTDOWN);
    }

    public abstract void recover() throws Throwable;

    protected void startInternal() throws Throwable {
    }

    protected void prepareInternal() throws Throwable {
    }

    protected void resolveInternal() throws Throwable {
    }

    /**
     * Raises the ID generator so that IDs handed out later are above id.
     */
    protected void recovered(long id) {
        long current;
        while ((current = idGenerator.get()) < id && !idGenerator.compareAndSet(current, id)) {
        }
    }

    public long createUniqueID() {
        return idGenerator.incrementAndGet();
    }

    public void handleException(Throwable e) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7991_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7991_LEVEL, JeusMessage_JMS5._7991, e);
        }
    }

    public String getBrokerName() {
        return storeManager.getBrokerName();
    }

    public boolean isLocal() {
        return storeManager.isLocal();
    }

    public PersistenceStoreManager getStoreManager() {
        return storeManager;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getBrokerName() + "]";
    }
}
