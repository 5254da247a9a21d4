/*
 * Runs a JMS session that is also its own XAResource, so a transaction manager can drive it
 * through start, end, prepare, commit, rollback, forget and recover. One local branch is tracked
 * in xaXid, xaEnlisted, xaParticipant and xaRdonly. Calls whose Xid equals xaXid act on that local
 * state, and only reach the server when work has to be prepared or completed there. Calls for any
 * other Xid are always forwarded as GlobalTransactionMessage requests, which requestXATransaction
 * sends and then turns JMSException failures into XAException codes. A branch runs start, end,
 * prepare, then commit or rollback, and afterCompletion resets the local state so the next start
 * can adopt a new Xid.
 */
package jeus.jms.client.facility.session;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicSession;
import javax.jms.XAQueueSession;
import javax.jms.XATopicSession;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.connection.JeusXAConnection;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.GlobalTransactionCommitMessage;
import jeus.jms.common.message.admin.GlobalTransactionMessage;
import jeus.jms.common.message.admin.GlobalTransactionRecoverMessage;
import jeus.jms.common.message.admin.OnePhaseCommitMessage;
import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.transaction.resources.XAResourceWrapper;

/**
 * This session is JEUS JMS proprietary.
 */
public class JeusXASession extends JeusSession implements XAQueueSession, XATopicSession, XAResource {
    /**
     * Supplies the connection's current global Transaction, the request blocking time used as the
     * default timeout, and the server entry used for packet versions and recovery checks.
     */
    private final JeusXAConnection connection;

    /**
     * failurePhase is compared with these values only for the local Xid: FAILURE_ON_PREPARE in
     * prepare, FAILURE_ON_DECISION in commit and rollback. The value 0 matches neither.
     */
    public static final int FAILURE_ON_PREPARE = 1;
    public static final int FAILURE_ON_DECISION = 2;
    private int failurePhase = 0;

    public JeusXASession(JeusXAConnection connection, int type) {
        // The acknowledge mode is always CLIENT_ACKNOWLEDGE, whatever the caller wants, and
        // xaTimeout starts at the same blocking time that setTransactionTimeout(0) restores.
        super(connection, Session.CLIENT_ACKNOWLEDGE, type);
        this.connection = connection;
        this.xaTimeout = connection.getRequestBlockingTime();
    }

    @Override
    public void afterCompletion(int status) {
        // Clearing xaXid makes equals(xid) false for every Xid, so the next start may adopt a new
        // branch.
        super.afterCompletion(status);
        xaParticipant = false;
        xaEnlisted = false;
        xaRdonly = false;
        xaXid = null;
    }

    @Override
    void setFacilityName() {
        // For example, facility name "C1" and sessionID 5 give "C1.XS5". isSameRM compares this
        // name when recovery mode is off on either entry.
        sessionName = connection.getFacilityName() + ".XS" + sessionID;
    }

    @Override
    void preShutdown(boolean selfclose, AdminMessage closeMessage) {
        // Delisting runs before the superclass shutdown while the session is still usable. The
        // thread's linked admin message is detached for the delist and restored in finally, even
        // if the delist throws.
        if (isXAEnlisted()) {
            LinkedAdminMessage oldBound = LinkedAdminMessage.deassociateLinkedAdminMessage();
            try {
                delistXAResource();
            } finally {
                LinkedAdminMessage.associateLinkedAdminMessage(oldBound);
            }
        }

        super.preShutdown(selfclose, closeMessage);
    }

    /**
     * All three getters return this session, since the class implements both the queue and the
     * topic session interfaces.
     */
    public Session getSession() throws JMSException {
        return this;
    }

    public QueueSession getQueueSession() throws JMSException {
        return this;
    }

    public TopicSession getTopicSession() throws JMSException {
        return this;
    }

    @Override
    public void enlistGlobalTransaction() {
        // The guard keeps a second enlist from reaching the transaction manager while this session
        // is already enlisted and participating.
        if (!isXAEnlisted()) {
            enlistXAResource();
        }
    }

    @Override
    public void delistGlobalTransaction() {
        if (isXAEnlisted()) {
            delistXAResource();
        }
    }

    public XAResource getXAResource() {
        // Each call builds a new wrapper, so enlistXAResource and delistXAResource each hand the
        // transaction manager a separate wrapper around this session.
        return new XAResourceWrapper(this);
    }

    private void enlistXAResource() {
        Transaction gtx = connection.getTransaction();
        // With no global transaction on the connection, nothing is enlisted and the session stays
        // outside any transaction.
        if (gtx == null) {
            return;
        }

        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2271_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2271_LEVEL, JeusMessage_JMS2._2271);
        }
        try {
            gtx.enlistResource(getXAResource());
        } catch (Exception e) {
            e.printStackTrace();
            // An enlistment failure is rethrown unchecked because this method and its callers
            // declare no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private void delistXAResource() {
        Transaction gtx = connection.getTransaction();
        if (gtx == null) {
            // means global transaction has been finished.
            return;
        }
        try {
            gtx.delistResource(getXAResource(), XAResource.TMSUCCESS);
        } catch (Exception e) {
            // A delist failure is only printed, so preShutdown still goes on to the superclass
            // shutdown.
            e.printStackTrace();
        }
    }

    @Override
    protected void handleAsyncConsumeRuntimeException(RuntimeException e) {
        // Without a global transaction, runtime exceptions from asynchronous delivery are
        // swallowed here.
        Transaction gtx = connection.getTransaction();
        if (gtx != null) {
            // rethrown only while a global transaction is active.
            throw e;
        }
    }

    @Override
    protected void handleAsyncConsumeError(Error err) {
        Transaction gtx = connection.getTransaction();
        if (gtx != null) {
            throw err;
        }
    }

    // XAResource interface implementation.
    private boolean xaRdonly = false;
    private long xaTimeout;
    private Xid xaXid;

    private boolean equals(Xid xid) {
        // Returns false while no branch is held (xaXid null), so every Xid is then treated as
        // foreign.
        return this.xaXid != null && this.xaXid.equals(xid);
    }

    private void throwFailure() throws XAException {
        failurePhase = 0;
        try {
            System.in.read();
        } catch (IOException ignore) {
            ignore.printStackTrace();
        }
        throw new XAException(XAException.XAER_RMFAIL);
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2272_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2272_LEVEL, JeusMessage_JMS2._2272,
                        new Object[] {this, Integer.toHexString(flags), xid.getClass().getName()});
        }

        // myXa is true for the local Xid, or for any Xid while not enlisted. The cases are: local
        // and enlisted gives XAER_DUPID; any flag other than TMNOFLAGS gives XAER_INVAL; a foreign
        // Xid while enlisted is forwarded; otherwise the Xid becomes the local branch.
        boolean myXa = equals(xid) || !xaEnlisted;

        if (myXa && xaEnlisted) {
            throw new XAException(XAException.XAER_DUPID);
        } else if (flags != XAResource.TMNOFLAGS) {
            throw new XAException(XAException.XAER_INVAL);
        } else if (!myXa) {
            AdminMessage reply = requestXATransaction((byte) 96, xid, flags);
            if (reply.getByteFlag() == -1) {
                throw new XAException(XAException.XAER_RMERR);
            }
        } else {
            xaXid = xid;
            xaParticipant = true;
            xaEnlisted = true;
            // Stores the server packet version at start. checkXAFailure later compares it to
            // detect a change between start and completion.
            xaStartVersion = connection.getEntry().getPacketVersion(xaTimeout);
        }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2273_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2273_LEVEL, JeusMessage_JMS2._2273,
                        new Object[] {this, Integer.toHexString(flags), xid.getClass().getName()});
        }

        boolean myXa = equals(xid);



        if (myXa && !xaEnlisted) {
            throw new XAException(XAException.XAER_NOTA);
        }
        // TMFAIL flushes nothing. TMSUCCESS flushes pending work for the local branch, and the
        // returned flag becomes xaRdonly, which lets prepare and commit skip the server. A linked
        // IOException maps to XAER_RMFAIL and any other failure to XAER_RMERR.
        switch (flags) {
            case XAResource.TMFAIL:
                break;
            case XAResource.TMSUCCESS:
                if (myXa) {
                    try {
                        xaRdonly = flushTransaction();
                    } catch (JMSException e) {
                        Exception le = e.getLinkedException();
                        if (le instanceof IOException) {
                            throw new XAException(XAException.XAER_RMFAIL);
                        }
                        throw new XAException(XAException.XAER_RMERR);
                    }
                }
                break;
            default:
                throw new XAException(XAException.XAER_INVAL);
        }
        if (!myXa) {
            AdminMessage reply = requestXATransaction((byte) 97, xid, flags);
            if (reply.getByteFlag() == -1) {
                throw new XAException(XAException.XAER_RMERR);
            }
        } else {
            // xaParticipant stays true, so isXAEnded holds until commit or rollback completes the
            // branch.
            xaEnlisted = false;
        }

    }

    @Override
    public int prepare(Xid xid) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2274_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2274_LEVEL, JeusMessage_JMS2._2274,
                        new Object[] {this, xid.getClass().getName()});
        }

        boolean myXa = equals(xid);

        // The local Xid without participation gives XAER_NOTA, and a branch still enlisted is
        // ended with TMSUCCESS first, which may set xaRdonly.
        if (myXa && !xaParticipant) {
            throw new XAException(XAException.XAER_NOTA);
        } else if (myXa && xaEnlisted) {
            end(xid, XAResource.TMSUCCESS);
        }

        if (myXa && failurePhase == FAILURE_ON_PREPARE) {
            throwFailure();
        }

        int rc;
        // A read-only local branch answers XA_RDONLY without a request. Otherwise the server's
        // integer flag is the vote.
        if (myXa && xaRdonly) {
            rc = XA_RDONLY;
        } else {
            AdminMessage reply = requestXATransaction((byte) 98, xid);
            rc = reply.getIntegerFlag();
        }

        // a read-only branch is complete after prepare
        if (myXa && rc == XA_RDONLY) {
            xaParticipant = false;
            afterCompletion(Status.STATUS_COMMITTED);
        }

        // A non-read-only vote is then checked against the start packet version. A change throws
        // XAER_RMERR without rolling back.
        if (rc == XA_RDONLY) {
            return rc;
        } else {
            checkXAFailure(xid, false, XAException.XAER_RMERR);
            return rc;
        }
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2275_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2275_LEVEL, JeusMessage_JMS2._2275,
                        new Object[] {this, xid.getClass().getName()});
        }

        boolean myXa = equals(xid);

        // Only a one-phase commit ends a still-enlisted local branch here; in a two-phase commit,
        // prepare has already ended it.
        if (myXa && onePhase && xaEnlisted) {
            end(xid, XAResource.TMSUCCESS);
        }

        if (myXa && failurePhase == FAILURE_ON_DECISION) {
            throwFailure();
        }

        // a read-only local branch needs no commit request
        if (!myXa || !xaRdonly) {
            GlobalTransactionMessage request;
            // One-phase first runs checkXAFailure with rollback, so a version change rolls the
            // branch back and throws XA_RBROLLBACK. Otherwise the current version travels in the
            // request. Two-phase sends no version.
            if (onePhase) {
                int packetVersion = checkXAFailure(xid, true, XAException.XA_RBROLLBACK);
                request = new OnePhaseCommitMessage(packetVersion, new JMSXid(xid), xaTimeout);
            } else {
                request = new GlobalTransactionCommitMessage(new JMSXid(xid), xaTimeout);
            }

            try {
                AdminMessage reply = requestXATransaction(request);
                // Reply byte flag -1 carries the server's XAException as the linked exception, 0
                // is success, and any other value gives XAER_PROTO.
                switch (reply.getByteFlag()) {
                    case -1:
                        throw (XAException) reply.getException().getLinkedException();
                    case 0:
                        if (myXa) {
                            // A local request carrying operation ID 100, the same ID rollback
                            // sends, is reported as XA_RBROLLBACK instead of completing as
                            // committed.
                            if (request.getOperationID() == 100) {
                                throw new XAException(XAException.XA_RBROLLBACK);
                            }
                            xaParticipant = false;
                            afterCompletion(Status.STATUS_COMMITTED);
                        }
                        break;
                    default:
                        throw new XAException(XAException.XAER_PROTO);
                }
            } catch (XAException e) {
                // A failed one-phase commit of the local branch completes it as rolled back before
                // rethrowing. A two-phase failure leaves the state for a later commit or rollback.
                if (myXa && onePhase) {
                    xaParticipant = false;
                    afterCompletion(Status.STATUS_ROLLEDBACK);
                }

                throw e;
            }
        } else {
            // A read-only local branch completes as committed without a request.
            xaParticipant = false;
            afterCompletion(Status.STATUS_COMMITTED);
        }
    }

    /* one-phase commit checker for fail-over semantics */
    private int xaStartVersion;

    private int checkXAFailure(Xid xid, boolean rollbackOnFail, int errcode) throws XAException {
        // Example: start version 7 and current 7 return 7. A current version of 8, or a negative
        // start version, rolls back when asked to and then throws errcode.
        int currentVersion = connection.getEntry().getPacketVersion(xaTimeout);
        if (xaStartVersion < 0 || currentVersion != xaStartVersion) {
            if (rollbackOnFail) {
                rollback(xid);
            }
            throw new XAException(errcode);
        }
        return currentVersion;
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2276_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2276_LEVEL, JeusMessage_JMS2._2276,
                        new Object[] {this, xid.getClass().getName()});
        }

        boolean myXa = equals(xid);

        if (myXa && failurePhase == FAILURE_ON_DECISION) {
            throwFailure();
        }

        XAException candidate = null;
        // The server is asked only for a foreign Xid, or for a local branch that has ended and is
        // not read-only. The boolean flag sent is xaParticipant.
        if (!myXa || (isXAEnded() && !xaRdonly)) {
            try {
                AdminMessage reply = requestXATransaction((byte) 100, xid, xaParticipant);
                switch (reply.getByteFlag()) {
                    case -1:
                        throw (XAException) reply.getException().getLinkedException();
                    case 0:
                        if (myXa) {
                            xaParticipant = false;
                        }
                        break;
                    default:
                        throw new XAException(XAException.XAER_PROTO);
                }
            } catch (XAException e) {
                // XAER_RMFAIL is rethrown at once and skips the local cleanup. Other errors are
                // held in candidate so the local cleanup and afterCompletion run before they are
                // thrown.
                if (e.errorCode == XAException.XAER_RMFAIL) {
                    throw e;
                }
                candidate = e;
            }
        }

        if (myXa) {
            try {
                // A clearTransaction failure surfaces as XAER_RMERR only when no server error is
                // pending. finally resets the branch in every case.
                clearTransaction();
            } catch (JMSException e) {
                if (candidate == null) {
                    throw new XAException(XAException.XAER_RMERR);
                }
            } finally {
                xaParticipant = false;
                afterCompletion(Status.STATUS_ROLLEDBACK);
            }
        }

        if (candidate != null) {
            throw candidate;
        }
    }

    @Override
    public void forget(Xid xid) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2277_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2277_LEVEL, JeusMessage_JMS2._2277,
                        new Object[] {this, xid.getClass().getName()});
        }

        // forget always goes to the server. Local state is reset only on success and only for the
        // local Xid.
        AdminMessage reply = requestXATransaction((byte) 101, xid);
        switch (reply.getByteFlag()) {
            case -1:
                throw (XAException) reply.getException().getLinkedException();
            case 0:
                if (equals(xid)) {
                    afterCompletion(Status.STATUS_NO_TRANSACTION);
                }
                break;
            default:
                throw new XAException(XAException.XAER_PROTO);
        }
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        // Example: xaTimeout 30000 gives 30.
        return (int) xaTimeout / 1000;
    }

    @Override
    public boolean isSameRM(XAResource xares) {
        // Only another session of this class can match. When both entries are in recovery mode,
        // this entry's active addresses must contain all of the other's. Otherwise the session
        // names must be equal.
        if (!(xares instanceof JeusXASession)) {
            return false;
        }

        JMSServerEntry another = (JMSServerEntry) ((JeusXASession) xares).getConnection().getEntry();
        JMSServerEntry mine = (JMSServerEntry) connection.getEntry();

        if (another.isXaRecovery() && mine.isXaRecovery()) {
            return mine.getEntryContext().getActiveAddresses().
                    containsAll(another.getEntryContext().getActiveAddresses());
        }

        return sessionName.equals(((JeusXASession) xares).sessionName);
    }

    @Override
    public Xid[] recover(int flag) throws XAException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2278_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2278_LEVEL, JeusMessage_JMS2._2278,
                        new Object[] {this, Integer.toHexString(flag)});
        }

        // The flag is passed to the server and its Xid list is returned. Request failures are
        // logged and reported as XAER_RMERR.
        GlobalTransactionRecoverMessage recover = new GlobalTransactionRecoverMessage();
        recover.setIntegerFlag(flag);
        recover.setTargetID(getXARequestTargetID());
        try {
            recover = (GlobalTransactionRecoverMessage) request(recover, xaTimeout);
            return recover.getXidList();
        } catch (JMSException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2279_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS2._2279_LEVEL, JeusMessage_JMS2._2279, this, e);
            }
            throw new XAException(XAException.XAER_RMERR);
        }

    }

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Example: 45 seconds sets 45000; 0 restores the connection's request blocking time. The
        // value applies to later requests and packet-version lookups.
        if (seconds < 0) {
            throw new XAException(XAException.XAER_INVAL);
        }
        xaTimeout = (seconds == 0) ? connection.getRequestBlockingTime() : (seconds * 1000);
        return true;
    }

    /*
     * issue any XA request and return jeus.jms.common.message.AdminMessage
     * If any XA error
     * occurs, the replied AdminMessage just contains XAException with
     * proper error code.
     */
    private AdminMessage requestXATransaction(byte operationID, Xid xid) throws XAException {
        // These overloads fill in flags 0 and partFlag false where the caller gives neither.
        return requestXATranasction(operationID, xid, 0, false);
    }

    private AdminMessage requestXATransaction(byte operationID, Xid xid, int flags) throws XAException {
        return requestXATranasction(operationID, xid, flags, false);
    }

    private AdminMessage requestXATransaction(byte operationID, Xid xid, boolean partFlag) throws XAException {
        return requestXATranasction(operationID, xid, 0, partFlag);
    }

    private AdminMessage requestXATransaction(GlobalTransactionMessage request) throws XAException {
        // Every XA request passes here. Error replies come back as messages, so callers check the
        // byte flag, while transport failures map as follows: a linked IOException gives
        // XAER_RMFAIL, a linked XAException is rethrown as it is, and anything else gives
        // XAER_RMERR.
        request.setTargetID(getXARequestTargetID());
        try {
            return request(request, xaTimeout);
        } catch (JMSException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2280_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS2._2280_LEVEL, JeusMessage_JMS2._2280, e);
            }
            Exception le = e.getLinkedException();
            if (le instanceof IOException) {
                throw new XAException(XAException.XAER_RMFAIL);
            } else if (le instanceof XAException) {
                throw (XAException) le;
            }
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    private AdminMessage requestXATranasction(byte operationID, Xid xid, int flags, boolean partFlag) throws XAException {
        // Each request wraps the Xid in a JMSXid and carries the current xaTimeout.
        GlobalTransactionMessage request = new GlobalTransactionMessage(operationID, new JMSXid(xid), xaTimeout);
        request.setIntegerFlag(flags);
        request.setBooleanFlag(partFlag);
        return requestXATransaction(request);
    }

    protected AdminMessage request(AdminMessage packet, long timeout) throws JMSException {
        // Both recover and every XA request are sent through this protected method, using
        // sendAndWaitReply.
        return sendAndWaitReply(packet, timeout);
    }


    private byte getXARequestTargetID() {
        JMSServerEntry entry = (JMSServerEntry) connection.getEntry();
        // The target is 3 when the entry is in recovery mode or isLessVersion(2, 3) holds, and 15
        // otherwise.
        return (entry.isXaRecovery() || entry.isLessVersion(2, 3)) ?
               (byte) 3 :
               (byte) 15;
    }



    @Override
    public boolean isXA() {
        return true;
    }

    // enlistment and participation state of this session.

    private boolean xaEnlisted;
    /**
     * xaEnlisted is true from a local start until its end; xaParticipant is true from start until
     * commit, rollback or a read-only prepare completes the branch.
     */
    private boolean xaParticipant;

    @Override
    public boolean isXAEnlisted() {
        // Both flags are required, so an ended branch counts as not enlisted and preShutdown does
        // not delist it.
        return xaEnlisted && xaParticipant;
    }

    @Override
    public boolean isXAParticipant() {
        return xaParticipant;
    }

    // ended but not yet completed.

    public boolean isXAEnded() {
        // rollback uses this to decide whether a local branch needs a server request.
        return !xaEnlisted && xaParticipant;
    }
}
