/*
 * Binds at most one consumer at a time to a subscription's message queue and dispatches the
 * messages its selector matches to that consumer. Each lifecycle hook (arrive, deliver, done,
 * expire) first updates the store adaptor and endpoint statistics, then hands the message to the
 * base manager. Transaction callbacks store the message on prepare, acknowledge it before commit,
 * and on rollback undo it in the store before recovering or poisoning it. Recovery looks the
 * message up in the acknowledge queue and leaves the choice between immediate and delayed
 * redelivery to subclasses. Consumer state is guarded by this object's monitor, while the set of
 * XA participants has its own lock.
 */
package jeus.jms.server.manager;

import java.util.HashSet;
import java.util.Set;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.AbstractJMSConsumer;
import jeus.jms.server.MessageDispatcher;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.jms.server.message.EndpointStatsProvider;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.jms.server.store.SubscriptionMessageStoreAdaptor;
import jeus.jms.server.xa.XAParticipant;

/**
 * T is the subscription type and S is the store adaptor type, which each subclass supplies through
 * createSubscriptionMessageStore.
 */
public abstract class DispatchableSubscriptionManager<T extends AbstractSubscription, S extends SubscriptionMessageStoreAdaptor> extends AbstractSubscriptionManager<T> implements TransactionalSubscription {
    protected AbstractConsumer consumer;
    /**
     * entryID and connectionID are copied from the consumer in activate and keep their values
     * after the consumer is reset.
     */
    protected long entryID;
    protected int connectionID;

    protected final EndpointStatsProvider stats = new EndpointStatsProvider();
    protected final S storeAdaptor;

    /**
     * Guarded by its own monitor rather than this; a non-empty set means a transaction is in
     * progress on this subscription.
     */
    private final Set<XAParticipant> participating = new HashSet<XAParticipant>();
    
    /**
     * Built from the subscription's selector; isSelected treats a null check as matching every
     * message.
     */
    private final MessageCheck msgCheck;

    public DispatchableSubscriptionManager(T subscription) throws InvalidSelectorException {
        super(subscription);
        this.msgCheck = new MessageCheck(subscription.selector);
        // Runs inside the constructor, so an override of createSubscriptionMessageStore sees its
        // subclass's fields before their initializers have run.
        storeAdaptor = createSubscriptionMessageStore();
    }

    protected abstract S createSubscriptionMessageStore();

    @Override
    protected void initializeStat() {
        this.stats.createTemporaryStats(new JMSEndpointStatsHolder());
    }

    /**
     * Throws if a live consumer is already bound. The consumer is stored before the executor
     * starts, so getMessageConsumer returns it on the first dispatch.
     */
    public synchronized void activate(AbstractConsumer consumer) throws JMSException {
        if (isActive()) throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4064);

        if (logger.isLoggable(JeusMessage_JMS5._6081_LEVEL))
            logger.log(JeusMessage_JMS5._6081_LEVEL, JeusMessage_JMS5._6081, new Object[]{this, consumer});

        this.consumer = consumer;
        entryID = consumer.getEntryID();
        connectionID = consumer.getConnectionID();

        // Statistics are merged only when the consumer is an AbstractJMSConsumer that has non-null
        // stats; other consumers leave the endpoint stats as they are.
        if (consumer instanceof AbstractJMSConsumer) {
            AbstractJMSConsumer jmsConsumer = (AbstractJMSConsumer) consumer;

            if (jmsConsumer.getStats() != null) {
                this.stats.update(jmsConsumer.getStats());
            }
        }

        this.internalExecutor.execute(msgQueue, false);
        DestinationManager destManager = getDestinationManager();
        destManager.activated(this);

        // Checked after the destination manager has been told of the activation, so a consumer
        // bound to a suspended destination is suspended at once.
        if (destManager.isConsumptionSuspended()) {
            suspendConsumption();
        }
    }

    public abstract void syncRequest(SyncMessageRequestMessage request);

    /**
     * Pending sync requests are cancelled first. The dispatch counts as delegated only when
     * messages are already queued.
     */
    public void asyncRequest() {
        msgQueue.cancelSyncRequests();
        executeDispatch(msgQueue.isEmpty() == false);
    }

    public void cancelSyncRequests() {
        msgQueue.cancelSyncRequests();
    }

    public void cancelAsyncRequest() {
        // NOP
    }

    public void executeDispatch(boolean delegated) {
        internalExecutor.execute(msgQueue, delegated);
    }

    public void recoverRemainMessages() {
    }

    public void acknowledge(MessageID messageID) {
        if (logger.isLoggable(JeusMessage_JMS5._6082_LEVEL))
            logger.log(JeusMessage_JMS5._6082_LEVEL, JeusMessage_JMS5._6082, new Object[]{messageID, this});

        msgQueue.acknowledge(messageID);
    }

    // for transaction
    @Override
    public boolean prepare(SubscriptionMessage message) throws JMSException {
        if (logger.isLoggable(JeusMessage_JMS5._6085_LEVEL))
            logger.log(JeusMessage_JMS5._6085_LEVEL, JeusMessage_JMS5._6085, message);
        // An expired message fails the prepare with an exception before anything reaches the
        // store; every other message is stored and true is returned.
        if (message.isExpired()) throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2241);
        
        storeAdaptor.prepare(message);
        return true;
    }

    @Override
    public void preCommit(SubscriptionMessage message) {
    	if(logger.isLoggable(JeusMessage_JMS5._6086_LEVEL)){
    		logger.log(JeusMessage_JMS5._6086_LEVEL, JeusMessage_JMS5._6086, message);
    	}
        // The acknowledgement happens before the commit completes, not afterwards in postCommit.
        acknowledge(message.getMessageID());
    }

    @Override
    public void postCommit(SubscriptionMessage message) {
        if (logger.isLoggable(JeusMessage_JMS5._6092_LEVEL)) {
            logger.log(JeusMessage_JMS5._6092_LEVEL, JeusMessage_JMS5._6092, message);
        }
    }

    @Override
    public void preRollback(SubscriptionMessage message) {
    	if(logger.isLoggable(JeusMessage_JMS5._6087_LEVEL)){
    		logger.log(JeusMessage_JMS5._6087_LEVEL, JeusMessage_JMS5._6087, message);
    	}
        // The store rollback runs in preRollback, before postRollback puts the message back for
        // redelivery.
        storeAdaptor.rollback(message);
    }

    @Override
    public void postRollback(SubscriptionMessage message) {
        if (logger.isLoggable(JeusMessage_JMS5._6093_LEVEL))
            logger.log(JeusMessage_JMS5._6093_LEVEL, JeusMessage_JMS5._6093, message);

        // The message is recovered from the acknowledge queue before it is told about the
        // rollback.
        recover(message.getMessageID());

        message.onRollback();
    }

    /**
     * Rollback
     */
    @Override
    public void afterRollback(SubscriptionMessage message) {
        if (message.isPoisoned()) {
            poisonedMessage(message.getMessageID());
        }
    }

    /**
     * Recovers a message from the ack queue, immediately or with the
     * destination's redelivery delay (done in subclass). Poisoned messages
     * are handed to poisonedMessage.
     */
    public void recover(MessageID messageID) {
        // Does nothing when the message is no longer in the acknowledge queue. For example, a
        // destination redelivery delay of 500 calls recoverWithDelay(id, 500), while a delay of 0
        // or less calls recoverImmediately.
        SubscriptionMessage message = msgQueue.findAcknowledge(messageID);
        if(message != null){
            if (!message.isPoisoned()) {
            	if(logger.isLoggable(JeusMessage_JMS5._6104_LEVEL)){
            		logger.log(JeusMessage_JMS5._6104_LEVEL, JeusMessage_JMS5._6104, messageID, this);
            	}
                long redeliveryDelay = getSubscription().getDestination().getRedeliveryDelay();

                //if redeliveryDelay is more then given value, recoverWithDelay
                if (redeliveryDelay > 0L) {
                    recoverWithDelay(messageID, redeliveryDelay);
                } else {
                    recoverImmediately(messageID);
                }
            } else {
                // Got Poison
                if (logger.isLoggable(JeusMessage_JMS5._6105_LEVEL))
                    logger.log(JeusMessage_JMS5._6105_LEVEL, JeusMessage_JMS5._6105, messageID, this, message.getRedeliveryLimit());

                poisonedMessage(message.getMessageID());
            }            
        }
    }

    public abstract void recoverImmediately(MessageID messageID);
    public abstract void recoverWithDelay(MessageID messageID, long redeliveryDelay);

    public void recoverFromTransmit(MessageID messageID) {
        SubscriptionMessage message = msgQueue.findAcknowledge(messageID);
        if (message != null) {
            // The true flag is passed through to the queue, and startExecution then wakes the
            // dispatcher for the recovered message.
            msgQueue.recover(messageID, true);
            
            // wake up the dispatch for the recovered message
            msgQueue.startExecution();
        }
    }

    public void returnBack(MessageID messageID) {
        msgQueue.returnBack(messageID);
    }

    protected SubscriptionMessage findAcknowledge(MessageID messageID) {
        return msgQueue.findAcknowledge(messageID);
    }

    /*
      Removes the message from the ack queue and expires or poisons it
    */
    public void poisonedMessage(MessageID messageID) {
        if (logger.isLoggable(JeusMessage_JMS5._6088_LEVEL))
            logger.log(JeusMessage_JMS5._6088_LEVEL, JeusMessage_JMS5._6088, messageID);

        // A null result means the message has already left the acknowledge queue, so there is
        // nothing to poison. An expired message gets the EXPIRED event instead of onPoison.
        SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
        if (message == null) {
            return;
        }
        if (message.isExpired()) {
            message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
        } else {
            onPoison(message);
        }
    }

    public void recoverAsArrived(SubscriptionMessage message) {
        // The message is registered with itself and then enqueued as a newly arrived message.
        message.addSubscriptionMessage(message);
        msgQueue.enqueue(message);
    }

    public void recoverAsDelivered(boolean transacted, SubscriptionMessage message) {
        message.addSubscriptionMessage(message);
        // Only a transacted message goes back into the acknowledge queue with its status set; a
        // non-transacted one is only registered and is not queued.
        if (transacted) {
            msgQueue.enqueueAcknowledge(message);
            message.getSubscriptionStatus().setCurrent((short) 4);
        }
    }

    /**
     * Dispatches the message to the active consumer, if any.
     */
    @Override
    protected boolean dispatchMessage(SubscriptionMessage message) throws JMSException {
        // Returns false when no active consumer is bound, so the message is not counted as
        // dispatched.
        MessageDispatcher dispatcher = getMessageConsumer();
        return dispatcher != null && dispatcher.dispatch(message);
    }

    @Override
    void arrive(SubscriptionMessage message) {
        // The store is updated first, then the statistics, and only then the base arrival logic.
        storeAdaptor.arrived(message);

        stats.arrived(message);
        super.arrive(message);
    }

    @Override
    void onDispatch(SubscriptionMessage message) {
        super.onDispatch(message);
    }

    @Override
    void onDeliver(SubscriptionMessage message) {
        // The global listener is optional. When it is present, its before and after hooks bracket
        // the base delivery, the store update and the statistics update.
        SubscriptionMessageEventListener listener = SubscriptionMessage.getSubscriptionMessageEventListener();
        if (listener != null) listener.onBeforeDeliver(message);

        super.onDeliver(message);
        storeAdaptor.delivered(message);
        stats.delivered(message);

        if (listener != null) listener.onAfterDeliver(message);
    }

    @Override
    void onRemove(SubscriptionMessage message) {
        super.onRemove(message);
    }

    @Override
    void onExpire(SubscriptionMessage message) {
        super.onExpire(message);
        stats.expired(message);
    }

    @Override public void onException() {
        super.onException();
    }

    @Override
    void onPoison(SubscriptionMessage message) {
        super.onPoison(message);
    }

    @Override
    void onDone(SubscriptionMessage message) {
        SubscriptionMessageEventListener listener = SubscriptionMessage.getSubscriptionMessageEventListener();
        if (listener != null) listener.onBeforeDone(message);
        // The store records completion before the base manager finishes the message.
        storeAdaptor.done(message);

        super.onDone(message);
        if (listener != null) listener.onAfterDone(message);
    }

    @Override
    synchronized AbstractConsumer getMessageConsumer() {
        return this.isActive() ? consumer : null;
    }

    @Override
    protected synchronized void resetMessageConsumer() {
        // The consumer is told the subscription closed before the reference is cleared, so later
        // calls to isActive return false.
        if (consumer != null) {
            consumer.subscriptionClosed();
        }

        this.consumer = null;
    }

    @Override
    public synchronized boolean isActive() {
        return !shutdown.get() && consumer != null && !consumer.isClosed();
    }

    @Override
    public synchronized boolean isDispatchable() {
        // Unlike isActive, this does not check whether the consumer is closed. It is true when a
        // sync request is pending or the consumer accepts async dispatch.
        return !shutdown.get() && consumer != null && (msgQueue.syncRequested() || consumer.isAsyncDispatchable());
    }

    boolean isXAParticipant() {
        synchronized (participating) {
            // A non-empty participant set makes checkTransactionInProgress throw.
            return !participating.isEmpty();
        }
    }

    @Override
    public void enlisted(XAParticipant participant) {
        synchronized (participating) {
            participating.add(participant);
        }
    }

    @Override
    public void delisted(XAParticipant participant) {
        synchronized (participating) {
            participating.remove(participant);
        }
    }

    @Override
    public void checkTransactionInProgress() throws JMSException {
        if (isXAParticipant()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2582, (short) 2);
        }
    }

    public void consumerClosed() {
        if (logger.isLoggable(JeusMessage_JMS5._6090_LEVEL)) {
            logger.log(JeusMessage_JMS5._6090_LEVEL, JeusMessage_JMS5._6090, this);
        }

        resetMessageConsumer();
        // The consumer reference is cleared before the queue is told the consumer closed.
        msgQueue.consumerClosed(-1L);
    }

    /**
     * Completes a pending shutdown once dispatching has finished.
     */
    @Override
    public void dispatchCompleted() {
        // Finishes a shutdown that was requested while dispatching was still in progress.
        if (shutdown.get()) {
            shutdown(-1L);
        }
    }

    @Override
    public int getMessageNumber() {
        return msgQueue.getSize();
    }

    @Override
    public int getDispatchedMessageCount() {
        // Counts the messages waiting for acknowledgement in the ack queue.
        return msgQueue.getAckQueueSize();
    }

    public void refresh() {
        stats.setPendingMessageCount(msgQueue.getSize());
    }

    @Override
    public void suspendConsumer() throws JMSException {
        try {
            // A failed suspend is logged with the consumer and rethrown unchanged; nothing happens
            // when no consumer is bound.
            if (consumer != null) consumer.suspend();
        } catch (JMSException e) {
            if (logger.isLoggable(JeusMessage_JMS5._6100_LEVEL)) {
                logger.log(JeusMessage_JMS5._6100_LEVEL, JeusMessage_JMS5._6100, consumer, e);
            }

            throw e;
        }
    }

    public boolean isDurable() {
        return false;
    }

    @Override
    public boolean isSelected(ServerMessage message) {
        return msgCheck == null || msgCheck.isSelected(message);
    }

    public String getSelector() {
        return subscription.getSelector();
    }

    public String getDestinationName() {
        return getDestinationManager().getDestinationName();
    }

    @Override
    public void shutdown(long timeout) {
        super.shutdown(timeout);
        // Participants are cleared only after the base shutdown has run.
        synchronized (participating) {
            participating.clear();
        }
    }
}
