/*
 * Carries a cluster notice that a topic subscription on a named server has turned active or
 * inactive. The sending side builds it from a subscription, a server name and an active flag; the
 * receiving side builds an empty message from a meta header and fills it through readBody.
 * readBody and writeBody keep the same field order, subscription, server name, then status, so the
 * receiver sees what the sender wrote.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.cluster.facility.ClusterSubscriptionStatus;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.jms.server.manager.TopicIdentifiedSubscription;
import jeus.util.ProtocolUtil;

public class SubscriptionStatusUpdateMessage extends AdminMessage {
    private TopicIdentifiedSubscription subscription;
    private String serverName;
    private ClusterSubscriptionStatus status;

    /**
     * Receiving-side constructor: all three fields stay null until readBody runs.
     */
    public SubscriptionStatusUpdateMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte)-83);
    }

    /**
     * Sending-side constructor: the boolean is wrapped in a new ClusterSubscriptionStatus, so the
     * status is never null on this path.
     */
    public SubscriptionStatusUpdateMessage(TopicIdentifiedSubscription subscription, String serverName, boolean active) {
        super((byte)-83);
        this.subscription = subscription;
        this.serverName = serverName;
        this.status = new ClusterSubscriptionStatus(active);
    }

    public TopicIdentifiedSubscription getSubscription() {
        return subscription;
    }

    /**
     * Dereferences the subscription, so it needs either the sending constructor or a completed
     * readBody.
     */
    public SubscriptionIdentity getSubscriptionIdentity() {
        return subscription.getIdentity();
    }

    public String getServerName() {
        return serverName;
    }

    public ClusterSubscriptionStatus getStatus() {
        return status;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        // The parent body comes first on the wire, and writeBody writes it first too; reordering
        // either side breaks decoding.
        super.readBody(in);
        this.subscription = new TopicIdentifiedSubscription();
        this.subscription.readExternal(in);
        this.serverName = ProtocolUtil.readString(in);
        this.status = new ClusterSubscriptionStatus();
        this.status.readExternal(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        this.subscription.writeExternal(out);
        ProtocolUtil.writeString(serverName, out);
        this.status.writeExternal(out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        b.append(super.toString());
        b.append(':');
        // Like getSubscriptionIdentity, this needs both subscription and status to be set.
        b.append("identity=").append(getSubscriptionIdentity());
        b.append(",server=").append(serverName);
        b.append(",active=").append(status.isActive());
        b.append('}');
        return b.toString();
    }
}
