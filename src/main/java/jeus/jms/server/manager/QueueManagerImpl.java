package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

import jeus.jms.common.destination.JeusQueue;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.cluster.facility.impl.QueueTransmitBroker;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.util.grace.GracefulShutdown;

/**
 * The queue as DestinationFactory builds it: each message goes to one of the consumers that can
 * take it, in turn; without one it waits in the undistributed queue.
 */
public class QueueManagerImpl extends QueueManager {
    private final List<QueueSubscriptionManager> subscriptions = new CopyOnWriteArrayList<QueueSubscriptionManager>();
    private int next;

    public QueueManagerImpl(JeusQueue destination) {
        super(destination);
    }

    @Override
    void initialize() {
        super.initialize();
        transmitBroker = new QueueTransmitBroker(this, undistributedQueue, statusStoreAdaptor, globalOrderContainer, stats);
    }

    @Override
    SubscriptionManager addSubscriber(long consumerId, String selector, boolean noLocal) throws JMSException {
        QueueSubscriptionManager subscription = new QueueSubscriptionManager(consumerId, this, selector);
        subscriptions.add(subscription);
        consumerCount.increase();
        return subscription;
    }

    @Override
    void removeSubscriber(long id) {
        super.removeSubscriber(id);
        for (QueueSubscriptionManager subscription : subscriptions) {
            if (subscription.getId() == id && subscriptions.remove(subscription))
                consumerCount.decrease();
        }
    }

    @Override
    boolean hasConsumers() {
        return !subscriptions.isEmpty() || super.hasConsumers();
    }

    /**
     * Gives the message to the next consumer (in turn) that takes messages now and selects it.
     * Without one, the message is undistributed and false is returned.
     */
    @Override
    public boolean distribute(ServerMessage message) {
        synchronized (getDistributionLock()) {
            int size = subscriptions.size();
            for (int i = 0; i < size; i++) {
                QueueSubscriptionManager subscription;
                try {
                    subscription = subscriptions.get((next + i) % size);
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
                if (subscription.isDispatchable() && !subscription.isSuspended() && subscription.isSelected(message)) {
                    next = (next + i + 1) % size;
                    subscription.takeMessage(message);
                    return true;
                }
            }
            message.onMessageEvent(MessageEvent.UNDISTRIBUTED);
            return false;
        }
    }

    /**
     * In a cluster, a message of a queue without consumers here goes to a broker whose consumers
     * asked for the queue's messages (QueueSubscriptionManager.asyncRequest).
     */
    @Override
    void onUndistribute(ServerMessage message) {
        if (!hasConsumers() && transmitBroker.isTransmittable())
            transmitBroker.dispatchMessage(Collections.singletonList(message));
        else
            super.onUndistribute(message);
    }

    /**
     * Once a broker asked for the queue's messages (QueueTransmitBroker.registerTargetServer),
     * those that wait here are distributed again.
     */
    @Override
    public void startDistribution() {
        super.startDistribution();
        if (transmitBroker.isTransmittable())
            asyncRequest();
    }

    @Override
    public List<AbstractConsumer> getJMSConsumers() {
        List<AbstractConsumer> consumers = new ArrayList<AbstractConsumer>();
        for (QueueSubscriptionManager subscription : subscriptions) {
            AbstractConsumer consumer = subscription.getMessageConsumer();
            if (consumer != null)
                consumers.add(consumer);
        }
        return consumers;
    }

    @Override
    public void refresh() {
        for (QueueSubscriptionManager subscription : subscriptions)
            subscription.refresh();
    }

    @Override
    public void suspendConsumption() throws JMSException {
        synchronized (consumptionSuspendLock) {
            super.suspendConsumption();
            for (QueueSubscriptionManager subscription : subscriptions)
                subscription.suspendConsumption();
        }
    }

    @Override
    public void resumeConsumption() throws JMSException {
        synchronized (consumptionSuspendLock) {
            super.resumeConsumption();
            for (QueueSubscriptionManager subscription : subscriptions)
                subscription.resumeConsumption();
            // what was distributed before the consumers resumed went back to the queue
            asyncRequest();
        }
    }

    @Override
    @GracefulShutdown
    public long postShutdown(long gracefulShutdownTime) {
        shutdowned.set(true);
        for (QueueSubscriptionManager subscription : subscriptions)
            subscription.shutdown(-1L);
        undistributedQueue.cancelSyncRequests();
        TransmissionUtil.unregisterTransmitBroker(getDestinationName());
        clearResources();
        return gracefulShutdownTime;
    }

    @Override
    public String toString() {
        return "QM[" + getDestinationName() + ']';
    }
}
