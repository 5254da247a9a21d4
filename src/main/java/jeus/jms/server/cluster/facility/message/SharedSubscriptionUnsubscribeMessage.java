/*
 * Asks another server to unsubscribe a shared subscription named by a client ID and a subscription
 * name. Both strings are sent after the admin-message body in that order. The message can be built
 * from the two strings or from a SubscriptionIdentity. On receipt it is built from a header and
 * then filled by readBody.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.util.ProtocolUtil;

public class SharedSubscriptionUnsubscribeMessage extends AdminMessage {

    private String clientId;

    private String subscriptionName;

    public SharedSubscriptionUnsubscribeMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -84);
    }

    public SharedSubscriptionUnsubscribeMessage(String clientId, String subscriptionName) {
        super((byte) -84);
        this.clientId = clientId;
        this.subscriptionName = subscriptionName;
    }

    /**
     * Takes the client ID and name out of the identity, and the identity object itself is not
     * kept.
     */
    public SharedSubscriptionUnsubscribeMessage(SubscriptionIdentity identity) {
        super((byte) -84);
        this.clientId = identity.getClientID();
        this.subscriptionName = identity.getName();
    }

    public String getClientId() {
        return clientId;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    /**
     * Builds a new SubscriptionIdentity from the stored strings on each call.
     */
    public SubscriptionIdentity getSubscriptionIdentity() {
        return new SubscriptionIdentity(clientId, subscriptionName);
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        clientId = ProtocolUtil.readString(in);

        subscriptionName = ProtocolUtil.readString(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        ProtocolUtil.writeString(clientId, out);

        ProtocolUtil.writeString(subscriptionName, out);
    }

    @Override
    public String toString() {
        // For client ID "c1" and name "s1" the result is "{", the superclass text, then
        // ":clientId=c1,name=s1}".
        StringBuilder b = new StringBuilder("{");
        b.append(super.toString());
        b.append(':');
        b.append("clientId=").append(clientId);
        b.append(",name=").append(subscriptionName);
        b.append('}');
        return b.toString();
    }
}
