/*
 * Delivers messages of a temporary destination to a consumer inside the same client, taking them
 * from a TemporaryDestinationManager rather than from a remote server. createFacility must run
 * first: it assigns the consumer ID, registers with the session and parses the selector.
 * startFacility then notifies the manager and resumes delivery. Each incoming user message goes
 * first to a waiting synchronous receive request and otherwise into the inherited queue, which
 * receive, receiveNoWait or the listener path later drain. The request list and the queue are
 * always touched under getExecutingLock, which keeps hand-off and dequeue consistent.
 */
package jeus.jms.client.facility.consumer;

import static jeus.jms.common.util.log.JeusMessage_JMS._4210;
import static jeus.jms.common.util.log.JeusMessage_JMS2.*;
import static jeus.jms.common.util.log.LogUtils.isLoggable;
import static jeus.jms.common.util.log.LogUtils.log;
import static jeus.util.ErrorMsgManager.getLocalizedString;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import jeus.jms.client.facility.TemporaryDestinationManager;
import jeus.jms.common.destination.TemporaryDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.selector.BooleanExpression;
import jeus.jms.common.message.selector.grammar.SelectorParser;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * This class represents the messageconsumer for the temporary destination. 
 */
public class JeusLocalMessageConsumer extends AbstractConsumer implements LocalMessageConsumerFacility {
    /**
     * Source of JMSSyncRequest IDs; initialize resets it to 0, so the first registered request
     * gets ID 1.
     */
    private AtomicInteger sequencer;
    private final TemporaryDestination destination;
    private final TemporaryDestinationManager manager;
    /**
     * Stays null when no selector was given, which makes the selector test in isAcceptable pass
     * for every message.
     */
    private BooleanExpression selectable;

    private final static JeusLogger logger = LogUtils.getLogger(JeusLocalMessageConsumer.class);

    public JeusLocalMessageConsumer(Session session, TemporaryDestinationManager manager, String selector, boolean noLocal) {
        super(session, selector, noLocal);
        this.manager = manager;
        destination = manager.getDestination();
        // Runs after manager and destination are set, so initialize and any override of it can
        // rely on both.
        initialize();
    }

    /**
     * Creates a fresh sequencer and an empty request list on top of the superclass state.
     */
    protected void initialize() {
        super.initialize();
        sequencer = new AtomicInteger(0);
        requests = new LinkedList();
    }

    /**
     * Any parse failure, runtime exceptions included, becomes an InvalidSelectorException that
     * carries the parser's message.
     */
    void initializeSelector() throws JMSException {
        try {
            selectable = new SelectorParser().parse(selector);
        } catch (Exception ex) {
            throw new InvalidSelectorException(ex.getMessage());
        }
    }

    /**
     * The name joins the session's facility name, the subclass suffix and the ID; for example
     * facility name "sess" and ID 3 give "sess.LMC3". Registration with the session comes before
     * selector parsing, so an invalid selector throws with the consumer already registered.
     */
    public void createFacility() throws JMSException {
        consumerID = session.getTemporaryConsumerID();
        consumerName = session.getFacilityName() + getPartialIdentity() + consumerID;
        session.addedConsumer(consumerID, this);
        if (selector != null)
            initializeSelector();
    }

    public int getFacilityID() {
        return consumerID;
    }

    /**
     * A local consumer cannot forward admin messages, so this always throws.
     */
    public AdminMessage sendAdminMessage(AdminMessage message) throws JMSException {
        throw new UnsupportedOperationException(getLocalizedString(_4210));
    }

    /**
     * Only logs when recovery did not happen; there is no other recovery work.
     */
    public void recoverFacility(boolean recovered) {
        if (recovered)
            return;
        if (isLoggable(logger, _2141_LEVEL)) {
            log(logger, _2141_LEVEL, _2141, this);
        }
    }

    public void suspendFacility() throws JMSException {
    }

    public void resumeFacility() throws JMSException {
    }

    public boolean isAcceptable(ClientMessage message) {
        // With noLocal set, a message is rejected when its ID's entry ID equals this destination's
        // temporary ID; for example temporary ID 7 and entry ID 7 reject the message whatever the
        // selector says. Otherwise the selector, if any, must match.
        return ((!noLocal || destination.getTemporaryID() != message.getMessageID().getEntryID()) && (selectable == null || selectable.matches(message)));
    }

    public void handleMessage(MessageContainer message) {
        if (isLoggable(logger, _2142_LEVEL)) {
            log(logger, _2142_LEVEL, _2142, message, this);
        }
        if (message.isAdminMessage())
            handleAdminMessage((AdminMessage) message);
        else
            handleUserMessage((ClientMessage) message);
    }

    public void handleException(MessageContainer message, JMSException e) {
    }

    private void handleAdminMessage(AdminMessage message) {
        message.getOperationID();
    }

    /**
     * The message is prepared before it can reach a waiting request or the queue.
     */
    private void handleUserMessage(ClientMessage message) {
        prepareMessage(message);
        enqueueMessage(message);
    }

    /**
     * The admin message with operation code 4 goes to the manager before resume, and the execution
     * thread starts only when a listener is set.
     */
    public void startFacility(boolean recover) throws JMSException {
        AdminMessage message = createAdminMessage((byte) 4);
        sendNotifyMessage(message);
        resume();

        if (isAsyncDelivery()) {
            startExecution();
        }
    }

    public void stopFacility(boolean recover) throws JMSException {
        suspend();
    }

    public void waitFacility(boolean recover) throws JMSException {
    }

    public boolean checkReconnect(boolean reconnect) {
        return reconnect;
    }

    public void onMessage(Message message) {
        listener.onMessage(message);
    }

    /**
     * Waiting requests are tried oldest first, and each is removed before it is offered the
     * message, so a request that declines it is dropped as well. Only when no request accepts the
     * message does it go to the queue.
     */
    public void enqueueMessage(ClientMessage message) {
        synchronized (getExecutingLock()) {
            if (isLoggable(logger, _2143_LEVEL)) {
                log(logger, _2143_LEVEL, _2143, requests, this);
            }
            for (Iterator it = requests.iterator(); it.hasNext();) {
                JMSSyncRequest current = (JMSSyncRequest) it.next();
                it.remove();
                if (current.messageArrived(message)) {
                    if (isLoggable(logger, _2144_LEVEL)) {
                        log(logger, _2144_LEVEL, _2144, message.getMessageID(), this);
                    }
                    return;
                }
            }
            if (isLoggable(logger, _2145_LEVEL)) {
                log(logger, _2145_LEVEL, _2145, message.getMessageID(), this);
            }
            super.enqueueMessage(message);
        }
    }

    /**
     * The ID is taken outside the lock. With an empty queue the request is parked until
     * enqueueMessage fills it; otherwise it is satisfied at once with the head of the queue.
     */
    private JMSSyncRequest registerRequest(MessageContainer message) {
        JMSSyncRequest request = new JMSSyncRequest(sequencer.incrementAndGet(), message);
        synchronized (getExecutingLock()) {
            if (isEmpty()) {
                requests.add(request);
                if (isLoggable(logger, _2146_LEVEL)) {
                    log(logger, _2146_LEVEL, _2146, request, this);
                }
            } else {
                ClientMessage msg = dequeueMessage();
                request.messageReady(msg);
                if (isLoggable(logger, _2147_LEVEL)) {
                    log(logger, _2147_LEVEL, _2147, msg, request);
                }
            }
        }
        return request;
    }

    public Message receive() throws JMSException {
        return receive(0);
    }

    /**
     * Returns null when nothing is queued, without waiting.
     */
    public Message receiveNoWait() throws JMSException {
        checkClosed();
        ClientMessage message = null;
        synchronized (getExecutingLock()) {
            if (!isEmpty())
                message = dequeueMessage();
        }
        return afterReceive(message);
    }

    /**
     * Waits through the inherited acquireMessage; receive() passes a timeout of 0.
     */
    protected Message receiveMessage(long timeout) throws JMSException {
        checkClosed();
        return afterReceive(acquireMessage(timeout));
    }

    /**
     * A null message passes straight through. Otherwise the message is prepared, the session joins
     * any global transaction, and consuming then consumed run with the session's acknowledge mode.
     * A failure in consumed is only logged, and the message is still returned.
     */
    private Message afterReceive(ClientMessage message) {
        if (message == null)
            return null;

        prepareMessage(message);
        session.enlistGlobalTransaction();

        int mode = session.getAcknowledgeMode();
        message.consuming(mode);

        try {
            message.consumed(mode);
        } catch (JMSException e) {
            if (isLoggable(logger, _2148_LEVEL)) {
                log(logger, _2148_LEVEL, _2148, e);
            }
        }

        return message;
    }

    /**
     * Does nothing when no consumed messages are tracked.
     */
    public void recoverConsumed() throws JMSException {
        if (ackManager.isEmpty())
            return;
        if (isLoggable(logger, _2149_LEVEL)) {
            log(logger, _2149_LEVEL, _2149, this, ackManager);
        }
        ackManager.recoverRemote();
    }

    public boolean acknowledgeConsumed(boolean processFinished) throws JMSException {
        if (isLoggable(logger, _2150_LEVEL)) {
            log(logger, _2150_LEVEL, _2150, this, ackManager);
        }
        return ackManager.acknowledge(processFinished);
    }

    public void clearConsumed(boolean processFinished) {
        if (isLoggable(logger, _2151_LEVEL)) {
            log(logger, _2151_LEVEL, _2151, this, ackManager);
        }
        ackManager.clearConsumed(processFinished);
    }

    /**
     * A second close returns at once. The finally block makes the cleanup run even if stopping the
     * executor throws. When the session acknowledges asynchronously and consumed messages are
     * still unacknowledged, shutdown is deferred as session finish work, so the consumer stays
     * registered until then. Pending requests are cancelled in both cases.
     */
    public void closeFacility(boolean explicitClientClosing) throws JMSException {
        if (status.isClosed()) {
            return;
        }

        if (isLoggable(logger, _2152_LEVEL)) {
            log(logger, _2152_LEVEL, _2152, this);
        }

        if (explicitClientClosing) {
            stopFacility(false);
            waitFacility(false);
        }

        try {
            shutdownExecutor();
        } finally {
            if (session.asyncAcknowledge() && !ackManager.isEmpty()) {
                if (isLoggable(logger, _2153_LEVEL)) {
                    log(logger, _2153_LEVEL, _2153, this);
                }
                session.addFinishWork(new ShutdownWork());
            } else {
                shutdown();
            }
            cancelRequests();
        }

    }

    /**
     * Detaches from the destination, drops consumed records without processing them, then
     * unregisters the ID from the session.
     */
    void shutdown() {
        if (isLoggable(logger, _2154_LEVEL)) {
            log(logger, _2154_LEVEL, _2154, this);
        }

        destination.consumerClosed(this);
        ackManager.clearConsumed(false);
        session.removedConsumer(consumerID);
    }

    /**
     * Takes the same lock as enqueueMessage and registerRequest, so no message is handed to a
     * request while it is being cancelled.
     */
    protected void cancelRequests() {
        synchronized (getExecutingLock()) {
            super.cancelRequests();
        }
    }

    /**
     * Messages go straight to the manager; a JMSException is passed to the manager's
     * handleException rather than thrown.
     */
    public void sendNotifyMessage(MessageContainer message) {
        try {
            manager.handleMessage(message);
        } catch (JMSException e) {
            manager.handleException(message, e);
        }
    }

    /**
     * Nothing is sent anywhere; the request is only registered or satisfied locally.
     */
    public JMSSyncRequest sendSyncRequest(MessageContainer message) {
        return registerRequest(message);
    }

    /**
     * Removing under the lock keeps enqueueMessage from handing a message to a request that is no
     * longer waiting.
     */
    public void cancelSyncRequest(JMSSyncRequest request) {
        synchronized (getExecutingLock()) {
            requests.remove(request);
        }
    }

    public boolean isClosed() {
        return status.isClosed();
    }

    public String getFacilityName() {
        return consumerName;
    }

    public JeusLogger getLogger() {
        return logger;
    }

    private boolean isAsyncDelivery() {
        return listener != null;
    }

    String getPartialIdentity() {
        return ".LMC";
    }

    public String toString() {
        return consumerName;
    }

    public void preProcess(ClientMessage message) {
        message.setMessageListener(listener);
    }

    /**
     * Queues the message on the session with type code 31 and always reports success; the listener
     * is then reached through the session.
     */
    public boolean process(ClientMessage message) throws Exception {
        session.enqueueAsyncMessages((byte) 31, message);
        return true;
    }

    /**
     * A delivery failure puts the message back through recover.
     */
    public void exceptionOccurred(ClientMessage message, JMSException exception) {
        recover(message);
    }

    /**
     * After the superclass finishes, session.run drives any messages the session has queued.
     */
    public void executeCompleted() {
        super.executeCompleted();
        session.run();
    }

    /**
     * Execution starts only when a listener is set or the consumer is closed.
     */
    protected void messageAvailable() {
        if (isAsyncDelivery() || isClosed()) {
            startExecution();
        }
    }

    /**
     * Deferred form of shutdown, queued on the session by closeFacility; toString labels it for
     * logs.
     */
    private class ShutdownWork implements Runnable {
        public void run() {
            JeusLocalMessageConsumer.this.shutdown();
        }

        public String toString() {
            return "SHUTDOWN " + JeusLocalMessageConsumer.this;
        }
    }
}
