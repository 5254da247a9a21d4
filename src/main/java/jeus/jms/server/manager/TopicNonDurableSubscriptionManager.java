/*
 * A non-durable topic subscription that exists only while its consumer does. It is built from a
 * subscription and immediately initialized, which also sets up any transmit broker. Messages reach
 * it through the topic's distribution. Its consumption is never keyed in the store. Closing the
 * consumer shuts the subscription down. The first shutdown acknowledges every held message and
 * detaches the subscription from its topic and from the subscription registry, so later shutdown
 * calls change nothing further.
 */
package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.NonDurableSubscriptionMessageStoreAdaptor;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.XAConsumption;
import jeus.jms.server.xa.XAObjectInfo;

/**
 * A subscription of a topic that lasts as long as its consumer: when the consumer closes, the
 * subscription releases its messages and leaves the topic.
 */
public class TopicNonDurableSubscriptionManager<T extends TopicSubscription>
        extends TopicSubscriptionManager<T, NonDurableSubscriptionMessageStoreAdaptor> {

    public TopicNonDurableSubscriptionManager(T subscription) throws JMSException {
        super(subscription);
        // The constructor runs initialize itself, since the base constructor only stores the
        // subscription. That sets up the message queue and store before the transmit broker is
        // created from them.
        initialize();
    }

    @SuppressWarnings("unchecked")
    public TopicNonDurableSubscriptionManager(long id, TopicManager topicManager, String selector, boolean noLocal)
            throws JMSException {
        // The subscription is built as non-durable, non-shared and not generated by the client,
        // with only noLocal taken from the caller. The cast to T is unchecked because T is only
        // known to extend TopicSubscription.
        this((T) new TopicSubscription(id, topicManager, selector, false, false, false, noLocal));
    }

    @Override
    protected NonDurableSubscriptionMessageStoreAdaptor createSubscriptionMessageStore() {
        // The store adaptor comes from the persistence store manager's singleton and is bound to
        // this manager.
        return PersistenceStoreManager.getInstance().createNonDurableSubscriptionMessageStoreAdaptor(this);
    }

    @Override
    public SubscriptionStatus createSubscriptionStatus(ServerMessage message) {
        // Each message gets a fresh status keyed by its server-side id, with no store key.
        return new TopicNonDurableSubscriptionStatus(message.getId());
    }

    @Override
    public XAConsumption createXAConsumption(MessageID messageID) {
        // When no held message awaiting acknowledgement matches the id, no consumption is created
        // and the caller gets null.
        SubscriptionMessage message = findAcknowledge(messageID);
        if (message == null)
            return null;
        // the consumption of a non-durable subscription is not recorded in the store (no key)
        return new XAConsumption(this, message) {
            public Object getKey() {
                return null;
            }

            public XAObjectInfo getInfo() {
                // The transaction info names the message by its JMS message id and by this
                // subscription's destination.
                return new XAObjectInfo(this.message.getJMSMessageID(), manager.getDestinationName());
            }
        };
    }

    public void syncRequest(SyncMessageRequestMessage request) {
        // The client's synchronous receive is wrapped in a subscription request bound to this
        // queue, which the queue then serves.
        msgQueue.handleSyncRequest(new SubscriptionSyncMessageRequest(msgQueue, request));
    }

    @Override
    public void consumerClosed() {
        super.consumerClosed();
        // The subscription cannot outlive its consumer, so the base close handling is followed at
        // once by a shutdown.
        shutdown(-1L);
    }

    /**
     * The first call also releases the messages still held (as delivered) and removes the
     * subscription from the topic and the registry.
     */
    @Override
    public void shutdown(long timeout) {
        // The flag is read before super.shutdown runs, so the test reflects the state on entry and
        // a repeated call skips the cleanup below.
        boolean first = !shutdown.get();
        super.shutdown(timeout);
        if (first) {
            // Each held message is released here. The last subscription to release a message
            // completes it in the topic.
            msgQueue.acknowledgeAll();
            getDestinationManager().removeSubscriber(getId());
            SubscriptionUtil.removeSubscription(getId());
        }
    }

    @Override
    String createName() {
        StringBuilder buf = new StringBuilder(64);
        // Example: id 7, noLocal, connectionID 3 and no consumer give TNSM[7:dest:NC3][---], where
        // dest is the destination's string form.
        buf.append("TNSM[").append(getId()).append(':').append(subscription.getDestination());
        buf.append(subscription.isNoLocal() ? ":NC" + connectionID : "").append(']');
        buf.append('[').append(consumer == null ? "---" : consumer.toString()).append(']');
        return buf.toString();
    }
}
