package jeus.jms.server.xa;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.util.EventEmitter;
import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.XASynchronization;
import jeus.util.message.JeusMessageBundles;

/**
 * The broker's side of one transaction (local or XA): the XA objects enlisted under one xid. While
 * a phase runs its objects, the participant is the thread's current one, so the stores defer their
 * writes to its synchronization, which then writes them at once.
 */
public class XAParticipant {
    enum State {
        STARTED(JeusMessage_JMSText._41011), ENDED(JeusMessage_JMSText._41012), PREPARED(JeusMessage_JMSText._41013);

        private final int text;

        State(int text) {
            this.text = text;
        }
    }

    private static final ThreadLocal<XAParticipant> current = new ThreadLocal<XAParticipant>();

    private final long id;
    private JMSXid xid;
    private final List<XAObject> objects = new ArrayList<XAObject>();
    private State state;
    private volatile boolean rollbackOnly;
    private XASynchronization synchronization;

    XAParticipant(long id, JMSXid xid) {
        this.id = id;
        this.xid = xid;
        this.state = State.STARTED;
    }

    /**
     * The participant whose phase runs on this thread, or null.
     */
    public static XAParticipant getCurrentXAParticipant() {
        return current.get();
    }

    /**
     * Made once by the persistence store; null with the in-memory stores.
     */
    public synchronized XASynchronization getXASynchronization() {
        if (synchronization == null) {
            synchronization = PersistenceStoreManager.getInstance().createXASynchronization();
        }
        return synchronization;
    }

    public long getId() {
        return id;
    }

    public JMSXid getXid() {
        return xid;
    }

    void setXid(JMSXid xid) {
        this.xid = xid;
    }

    public synchronized List<XAObject> getXAObjects() {
        return new ArrayList<XAObject>(objects);
    }

    /**
     * A null object (nothing to acknowledge any more) is ignored.
     */
    public synchronized void addXAObject(XAObject object) {
        if (object == null) {
            return;
        }
        objects.add(object);
        object.enlisted(this);
    }

    public void setRollbackOnly() {
        rollbackOnly = true;
    }

    boolean isRollbackOnly() {
        return rollbackOnly;
    }

    synchronized boolean isEmpty() {
        return objects.isEmpty();
    }

    synchronized boolean isPrepared() {
        return state == State.PREPARED;
    }

    synchronized void setState(State state) {
        this.state = state;
    }

    synchronized void prepare() throws JMSException {
        current.set(this);
        try {
            for (XAObject object : objects) {
                object.prepare();
            }
            synchronize();
        } finally {
            current.remove();
        }
        state = State.PREPARED;
    }

    /**
     * Without a prepare before it, the objects are prepared here as well, so a one-phase or local
     * commit stores and commits in one write. The emitters fire after every object has committed.
     */
    synchronized void commit() throws JMSException {
        current.set(this);
        try {
            if (state != State.PREPARED) {
                for (XAObject object : objects) {
                    object.prepare();
                }
            }
            for (XAObject object : objects) {
                object.preCommit();
            }
            synchronize();
        } finally {
            current.remove();
        }
        List<EventEmitter> emitters = new ArrayList<EventEmitter>();
        for (XAObject object : objects) {
            EventEmitter emitter = object.postCommit();
            if (emitter != null) {
                emitters.add(emitter);
            }
        }
        delist();
        for (EventEmitter emitter : emitters) {
            emitter.emit();
        }
    }

    synchronized void rollback() throws JMSException {
        current.set(this);
        try {
            for (XAObject object : objects) {
                object.preRollback();
            }
            synchronize();
        } finally {
            current.remove();
            for (XAObject object : objects) {
                object.postRollback();
            }
            for (XAObject object : objects) {
                object.afterRollback();
            }
            delist();
        }
    }

    synchronized XAParticipantInfo getInfo() {
        XAObjectInfo[] infos = new XAObjectInfo[objects.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = objects.get(i).getInfo();
        }
        return new XAParticipantInfo(id, infos);
    }

    private void synchronize() throws JMSException {
        XASynchronization sync = getXASynchronization();
        if (sync != null) {
            sync.synchronize();
        }
    }

    private void delist() {
        for (XAObject object : objects) {
            object.delisted(this);
        }
    }

    @Override
    public synchronized String toString() {
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._41001,
                new Object[] { id, JeusMessageBundles.getMessage(state.text, new Object[0]), xid == null ? 0 : xid.hashCode() });
    }
}
