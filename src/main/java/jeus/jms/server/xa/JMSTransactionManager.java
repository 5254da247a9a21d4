/*
 * Keeps a map from xid to participant, guarded by the manager's monitor. Each phase takes the
 * participant out of the map under the lock and runs it outside the lock, so a concurrent call on
 * the same xid gets XAER_NOTA; prepare puts the participant back once it has been prepared and
 * recorded. Ids come from a counter, which recovered raises so that new ids stay above recovered
 * ones. A prepared participant is recorded through the transaction store adaptor, and that record
 * is marked completed after its commit or rollback.
 */
package jeus.jms.server.xa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TransactionRolledBackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.util.logging.JeusLogger;

/**
 * The transactions of one engine, local and XA, by xid. A transaction is prepared and then
 * committed or rolled back, or committed in one phase; prepared ones are recorded by the
 * transaction store, recovered from it at restart and listed by recover().
 */
public class JMSTransactionManager {
    private static final JeusLogger logger = LogUtils.getLogger(JMSTransactionManager.class);

    /**
     * Holds only transactions in progress or prepared; commits and rollbacks remove their entry
     * before running.
     */
    private final Map<JMSXid, XAParticipant> participants = new HashMap<JMSXid, XAParticipant>();
    /**
     * Starts at 0, so the first transaction gets id 1.
     */
    private long lastID;

    /**
     * The running engine's manager.
     */
    public static JMSTransactionManager getInstance() {
        return JMSEngine.getJMSTransactionManager();
    }

    /**
     * Joins the transaction already started under this xid, or starts a new one.
     */
    public synchronized XAParticipant start(JMSXid xid) throws XAException {
        XAParticipant participant = participants.get(xid);
        if (participant == null) {
            // Pre-increment: after recovering id 7, the next new transaction gets id 8.
            participant = new XAParticipant(++lastID, xid);
            participants.put(xid, participant);
        } else if (participant.isPrepared()) {
            // A prepared transaction can no longer be joined; only commit or rollback may follow.
            throw new XAException(XAException.XAER_PROTO);
        } else {
            // Rejoining an ended transaction moves it back to STARTED.
            participant.setState(XAParticipant.State.STARTED);
        }
        return participant;
    }

    /**
     * Puts a participant detached from a session back under the xid.
     */
    public synchronized void start(JMSXid xid, XAParticipant participant) throws XAException {
        // The target xid must be free; the participant is not moved otherwise.
        if (participants.containsKey(xid)) {
            throw new XAException(XAException.XAER_DUPID);
        }
        participant.setState(XAParticipant.State.ENDED);
        // Removed under its old xid first, so the participant is never reachable under two xids.
        participants.remove(participant.getXid());
        participant.setXid(xid);
        participants.put(xid, participant);
    }

    public synchronized void end(JMSXid xid) throws XAException {
        find(xid).setState(XAParticipant.State.ENDED);
    }

    public synchronized XAParticipant getXAParticipant(JMSXid xid) {
        return participants.get(xid);
    }

    /**
     * XA_RDONLY when nothing was enlisted (the transaction ends here); a failed prepare rolls back.
     */
    public int prepare(JMSXid xid) throws XAException {
        // Taken out of the map, so until it is put back below, other calls on this xid get
        // XAER_NOTA.
        XAParticipant participant = take(xid);
        if (participant.isRollbackOnly()) {
            // The participant is not prepared here, so rollback writes no store completion.
            rollback(participant);
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        if (participant.isEmpty()) {
            // Returns with the participant still removed and nothing recorded, so the transaction
            // is over and a later commit on this xid gets XAER_NOTA.
            return XAResource.XA_RDONLY;
        }
        try {
            participant.prepare();
            // The record is written only after every object prepared; if writing it fails, the
            // participant is already PREPARED, so rollback below also marks its record completed.
            PersistenceStoreManager.getInstance().createTransactionStoreAdaptor().prepared(participant);
        } catch (Exception e) {
            log(participant, e);
            rollback(participant);
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        synchronized (this) {
            // Put back under the same xid so commit, rollback and recover can find it.
            participants.put(xid, participant);
        }
        return XAResource.XA_OK;
    }

    /**
     * Second phase of a prepared transaction.
     */
    public void commit(JMSXid xid) throws XAException {
        XAParticipant participant;
        synchronized (this) {
            participant = find(xid);
            // Checked before removal, so a participant that was never prepared stays in the map
            // after XAER_PROTO.
            if (!participant.isPrepared()) {
                throw new XAException(XAException.XAER_PROTO);
            }
            // Removed before committing, so a failed commit reports XAER_RMERR without leaving the
            // participant to be retried.
            participants.remove(xid);
        }
        commitPrepared(participant);
    }

    public void commitOnePhase(JMSXid xid) throws XAException {
        XAParticipant participant = take(xid);
        if (participant.isRollbackOnly()) {
            rollback(participant);
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        // A participant prepared earlier is committed as in two phases, which also completes its
        // store record.
        if (participant.isPrepared()) {
            commitPrepared(participant);
            return;
        }
        try {
            commitOnePhase(participant);
        } catch (JMSException e) {
            // The private commitOnePhase has already rolled back before throwing.
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }

    public void rollback(JMSXid xid) throws XAException {
        // The private rollback logs failures and does not throw, so XAER_NOTA for an unknown xid
        // is the only error.
        rollback(take(xid));
    }

    /**
     * The xids of the prepared transactions.
     */
    public synchronized Xid[] recover() {
        // Includes participants rebuilt by recovered, which start out PREPARED.
        List<Xid> xids = new ArrayList<Xid>();
        for (XAParticipant participant : participants.values()) {
            if (participant.isPrepared()) {
                xids.add(participant.getXid());
            }
        }
        return xids.toArray(new Xid[xids.size()]);
    }

    /**
     * Commits a local transaction. Nothing to do without one; a transaction marked rollback-only,
     * or one that fails, is rolled back and reported as TransactionRolledBackException.
     */
    public void commitLocal(JMSXid xid) throws JMSException {
        XAParticipant participant;
        synchronized (this) {
            // A null xid means the session has no local transaction, which leads to the early
            // return.
            participant = (xid == null) ? null : participants.remove(xid);
        }
        if (participant == null) {
            return;
        }
        if (participant.isRollbackOnly()) {
            rollback(participant);
            // The rollback above has already run; the message text comes from the factory, but the
            // exception type is TransactionRolledBackException.
            throw new TransactionRolledBackException(JMSExceptionFactory.createJMSException(JeusMessage_JMS._4248, xid).getMessage());
        }
        commitOnePhase(participant);
    }

    public void rollbackLocal(JMSXid xid) throws JMSException {
        XAParticipant participant;
        synchronized (this) {
            participant = (xid == null) ? null : participants.remove(xid);
        }
        if (participant != null) {
            rollback(participant);
        }
    }

    /**
     * Forgets every transaction; the engine calls it when it hands its stores over.
     */
    public synchronized void clear() {
        // Nothing is rolled back and no store record is touched; the participants are simply
        // dropped.
        participants.clear();
    }

    /**
     * Registers a transaction that the transaction store found prepared at restart.
     */
    public synchronized void recovered(long participantID, Xid xid, List<XAObject> objects) {
        JMSXid jmsXid = new JMSXid(xid);
        XAParticipant participant = new XAParticipant(participantID, jmsXid);
        for (XAObject object : objects) {
            // addXAObject also enlists each object with the rebuilt participant.
            participant.addXAObject(object);
        }
        participant.setState(XAParticipant.State.PREPARED);
        participants.put(jmsXid, participant);
        // Keeps the counter at or above every recovered id, e.g. recovering 5 and then 3 leaves
        // lastID at 5.
        lastID = Math.max(lastID, participantID);
    }

    public synchronized XAParticipantInfo[] getPendingXAParticipantInfos() {
        List<XAParticipantInfo> infos = new ArrayList<XAParticipantInfo>();
        for (XAParticipant participant : participants.values()) {
            if (participant.isPrepared()) {
                infos.add(participant.getInfo());
            }
        }
        return infos.toArray(new XAParticipantInfo[infos.size()]);
    }

    /**
     * Commits a pending transaction chosen by its id (the console's commit).
     */
    public void commit(long participantID) throws XAException {
        XAParticipant found = null;
        synchronized (this) {
            for (XAParticipant participant : participants.values()) {
                // Only prepared participants qualify; a transaction still running with this id
                // gets XAER_NOTA.
                if (participant.getId() == participantID && participant.isPrepared()) {
                    found = participant;
                }
            }
            if (found == null) {
                throw new XAException(XAException.XAER_NOTA);
            }
            participants.remove(found.getXid());
        }
        commitPrepared(found);
    }

    /**
     * Looks up without removing; callers that end the transaction use take.
     */
    private synchronized XAParticipant find(JMSXid xid) throws XAException {
        XAParticipant participant = participants.get(xid);
        if (participant == null) {
            throw new XAException(XAException.XAER_NOTA);
        }
        return participant;
    }

    /**
     * Both steps run under one lock, so two concurrent calls cannot both take the same
     * participant.
     */
    private synchronized XAParticipant take(JMSXid xid) throws XAException {
        XAParticipant participant = find(xid);
        participants.remove(xid);
        return participant;
    }

    private void commitPrepared(XAParticipant participant) throws XAException {
        try {
            participant.commit();
            // The store record is completed only after the objects committed; a failure in either
            // gives XAER_RMERR, with the participant already out of the map.
            PersistenceStoreManager.getInstance().createTransactionStoreAdaptor().completed(participant);
        } catch (Exception e) {
            log(participant, e);
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private void commitOnePhase(XAParticipant participant) throws JMSException {
        try {
            participant.commit();
        } catch (JMSException e) {
            log(participant, e);
            // A failed one-phase commit rolls back, and the original error is linked to the
            // TransactionRolledBackException.
            rollback(participant);
            TransactionRolledBackException rolledBack = new TransactionRolledBackException(e.getMessage());
            rolledBack.setLinkedException(e);
            throw rolledBack;
        }
    }

    private void rollback(XAParticipant participant) {
        // Only a prepared participant has a store record that needs completing.
        boolean prepared = participant.isPrepared();
        try {
            participant.rollback();
            if (prepared) {
                PersistenceStoreManager.getInstance().createTransactionStoreAdaptor().completed(participant);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers can always go on to report their own
            // outcome.
            log(participant, e);
        }
    }

    private void log(XAParticipant participant, Exception e) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7702_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7702_LEVEL, JeusMessage_JMS5._7702, participant, e);
        }
    }
}
