package jeus.jms.server.manager;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.jms.server.xa.XAConsumption;
import jeus.util.logging.JeusLogger;

/**
 * One subscription of a destination: its messages wait in a SubscriptionQueue, are dispatched to
 * the consumer and held until acknowledged. The subscription events of its messages come back
 * here (onSubscriptionEvent). Consumers, sessions and queues see every kind of subscription
 * through this type; the typed subscription is added by AbstractSubscriptionManager.
 */
public abstract class SubscriptionManager {
    protected static final JeusLogger logger = LogUtils.getLogger(SubscriptionManager.class);

    protected SubscriptionQueue msgQueue;
    protected SerialExecutor internalExecutor;
    protected SerialExecutor endpointExecutor;
    protected final AtomicBoolean shutdown = new AtomicBoolean(false);
    protected int maxPendingLimit;
    protected float resumeDispatchFactor;

    /**
     * Builds the queue and the stats. Subclasses call it at the end of their construction, once
     * the fields it reads are set.
     */
    public void initialize() {
        internalExecutor = ThreadExecuteManager.getInternalSerialExecutor();
        endpointExecutor = ThreadExecuteManager.getThreadPoolExecutor();
        initializeControlFlowConfiguration();
        initializeMsgQueue();
        initializeStat();
    }

    protected void initializeControlFlowConfiguration() {
        maxPendingLimit = getDestination().getMaxPendingLimit();
        resumeDispatchFactor = getDestination().getResumeDispatchFactor();
    }

    void initializeMsgQueue() {
        msgQueue = new SubscriptionQueue(this);
    }

    protected void initializeStat() {
    }

    public abstract AbstractSubscription getSubscription();

    public long getId() {
        return getSubscription().getId();
    }

    public DestinationManager getDestinationManager() {
        return getSubscription().getDestinationManager();
    }

    public JeusDestination getDestination() {
        return getSubscription().getDestination();
    }

    public String getDestinationName() {
        return getDestinationManager().getDestinationName();
    }

    public int getMaxPendingLimit() {
        return maxPendingLimit;
    }

    public float getResumeDispatchFactor() {
        return resumeDispatchFactor;
    }

    public SubscriptionQueue getMessageQueue() {
        return msgQueue;
    }

    public boolean isDurable() {
        return false;
    }

    public boolean isActive() {
        return !shutdown.get();
    }

    public abstract boolean isDispatchable();

    /**
     * Whether the destination may hand this subscription new messages.
     */
    public boolean isDistributable() {
        return !shutdown.get();
    }

    public abstract boolean isSelected(ServerMessage message);

    public abstract SubscriptionStatus createSubscriptionStatus(ServerMessage message);

    /**
     * The transaction object for consuming a message of this subscription; null where the
     * subscription has no transactional consumption.
     */
    public XAConsumption createXAConsumption(MessageID messageID) {
        return null;
    }

    AbstractConsumer getMessageConsumer() {
        return null;
    }

    protected void resetMessageConsumer() {
    }

    // ---------------------------------------------------------------- consumer requests

    /**
     * The consumer starts taking the messages of this subscription.
     */
    public void activate(AbstractConsumer consumer) throws JMSException {
        getDestinationManager().activated(this);
    }

    public void syncRequest(SyncMessageRequestMessage request) {
        msgQueue.handleSyncRequest(new SubscriptionSyncMessageRequest(msgQueue, request));
    }

    public void asyncRequest() {
        msgQueue.cancelSyncRequests();
        executeDispatch();
    }

    public void executeDispatch() {
        executeDispatch(!msgQueue.isEmpty());
    }

    public void executeDispatch(boolean delegated) {
        internalExecutor.execute(msgQueue, delegated);
    }

    public void cancelSyncRequests() {
        msgQueue.cancelSyncRequests();
    }

    /**
     * Stop (true) or start (false) dispatching to the consumer.
     */
    public void setSuspend(boolean suspend) {
        msgQueue.suspendByClient(suspend);
    }

    public boolean isSuspended() {
        return msgQueue.isSuspended();
    }

    public void suspendConsumption() throws JMSException {
        msgQueue.suspendByDestination(true);
    }

    public void resumeConsumption() throws JMSException {
        if (msgQueue.suspendByDestination(false))
            executeDispatch();
    }

    public void suspendConsumer() throws JMSException {
    }

    public void consumerClosed() {
        resetMessageConsumer();
        msgQueue.consumerClosed(-1L);
    }

    public void acknowledge(MessageID messageID) {
        msgQueue.acknowledge(messageID);
    }

    public void recover(MessageID messageID) {
        msgQueue.recover(messageID, true);
    }

    public void returnBack(MessageID messageID) {
        msgQueue.returnBack(messageID);
    }

    public void poisonedMessage(MessageID messageID) {
        SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
        if (message != null)
            onPoison(message);
    }

    public int getMessageNumber() {
        return msgQueue.getSize();
    }

    public int getDispatchedMessageCount() {
        return msgQueue.getAckQueueSize();
    }

    // ---------------------------------------------------------------- dispatching

    /**
     * Hands the message to the consumer. A dispatched message waits in the ack queue (status 4).
     */
    boolean dispatch(SubscriptionMessage message) throws JMSException {
        if (!dispatchMessage(message))
            return false;
        message.getSubscriptionStatus().setCurrent((short) 4);
        return true;
    }

    protected abstract boolean dispatchMessage(SubscriptionMessage message) throws JMSException;

    // the dispatch threw: the message goes back to the queue
    void dispatchFailed(SubscriptionMessage message) {
        msgQueue.recover(message.getMessageID(), false);
    }

    public void dispatchCompleted() {
    }

    public void onException() {
    }

    // ---------------------------------------------------------------- subscription events

    public void onSubscriptionEvent(SubscriptionMessage message, SubscriptionEvent event) {
        switch (event) {
            case ARRIVED:
                arrive(message);
                break;
            case DISPATCHED:
                onDispatch(message);
                break;
            case DELIVERED:
                onDeliver(message);
                break;
            case DONE:
                onDone(message);
                break;
            case REMOVED:
                onRemove(message);
                break;
            case EXPIRED:
                onExpire(message);
                break;
            default:
                break;
        }
    }

    void arrive(SubscriptionMessage message) {
        SubscriptionMessageEventListener listener = SubscriptionMessage.getSubscriptionMessageEventListener();
        if (listener != null)
            listener.onBeforeArrive(message);
        msgQueue.dispatchMessage(message, DispatchMessageQueue.EnqueueReason.ENQUEUE);
        if (listener != null)
            listener.onAfterArrive(message);
    }

    void onDispatch(SubscriptionMessage message) {
    }

    // the consumer acknowledged the message: this subscription no longer holds it
    void onDeliver(SubscriptionMessage message) {
        message.getSubscriptionStatus().setCurrent((short) 5);
        message.decreaseReference();
    }

    void onDone(SubscriptionMessage message) {
        message.getSubscriptionStatus().setCurrent((short) 6);
    }

    void onRemove(SubscriptionMessage message) {
        message.getSubscriptionStatus().setCurrent((short) 5);
        message.decreaseReference();
        completeIfLast(message);
    }

    void onExpire(SubscriptionMessage message) {
        msgQueue.remove(message.getMessageID());
        msgQueue.removeAcknowledge(message.getMessageID());
        onRemove(message);
    }

    void onPoison(SubscriptionMessage message) {
        getDestinationManager().onMessageEvent(message, MessageEvent.POISONED);
    }

    /**
     * Completes the message in its destination when no subscription holds it any more. The
     * status lock makes only one of the subscriptions that release it last do so.
     */
    void completeIfLast(SubscriptionMessage message) {
        synchronized (message.getStatus()) {
            if (message.checkReference())
                getDestinationManager().onMessageEvent(message, MessageEvent.COMPLETED);
        }
    }

    // ---------------------------------------------------------------- life cycle

    /**
     * Stops dispatching and drops the consumer. A positive timeout waits that long for the
     * pending acknowledgements, zero without limit. A later call (e.g. from dispatchCompleted)
     * does nothing more.
     */
    public void shutdown(long timeout) {
        shutdown.set(true);
        resetMessageConsumer();
        msgQueue.consumerClosed(timeout);
    }

    String createName() {
        return getClass().getSimpleName() + '[' + getId() + ':' + getDestinationName() + ']';
    }

    public String toString() {
        return createName();
    }
}
