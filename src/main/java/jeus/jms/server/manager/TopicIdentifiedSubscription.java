/*
 * A topic subscription that carries an identity made of client ID and subscription name. The
 * identity is set by the full constructor or rebuilt in readExternal from two strings written
 * after the superclass's fields. The identity alone defines equals, hashCode and toString, so two
 * instances with different ids but the same client ID and name are equal.
 */
package jeus.jms.server.manager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.server.config.SubscriptionIdentity;
import jeus.util.ProtocolUtil;

public class TopicIdentifiedSubscription extends TopicSubscription {
    private SubscriptionIdentity identity;

    protected TopicIdentifiedSubscription(long id, TopicManager destinationManager, String clientId, String subscriptionName, String selector,
            boolean durable, boolean shared, boolean genByClient, boolean noLocal) {
        super(id, destinationManager, selector, durable, shared, genByClient, noLocal);
        this.identity = new SubscriptionIdentity(clientId, subscriptionName);
    }

    /**
     * Leaves identity null; readExternal must run before any getter, equals or hashCode.
     */
    public TopicIdentifiedSubscription() {

    }
    public SubscriptionIdentity getIdentity() {
        return identity;
    }

    public String getClientID() {
        return identity.getClientID();
    }

    public String getSubscriptionName() {
        return identity.getName();
    }

    public void readExternal(DataInput in) throws IOException {
        super.readExternal(in);
        String clientId = ProtocolUtil.readString(in);
        String subscriptionName = ProtocolUtil.readString(in);
        this.identity = new SubscriptionIdentity(clientId, subscriptionName);
    }

    public void writeExternal(DataOutput out) throws IOException {
        // Writes in the order readExternal reads: superclass fields, then client ID, then name.
        super.writeExternal(out);
        ProtocolUtil.writeString(identity.getClientID(), out);
        ProtocolUtil.writeString(identity.getName(), out);
    }

    public int hashCode() {
        return identity.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TopicIdentifiedSubscription))
            return false;
        if (obj == this)
            return true;
        TopicIdentifiedSubscription target = (TopicIdentifiedSubscription) obj;
        return identity.equals(target.getIdentity());
    }

    public String toString() {
        return identity.toString();
    }
}
