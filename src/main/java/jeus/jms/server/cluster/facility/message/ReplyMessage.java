/*
 * Carries one server's answer to a cluster target status query: a broker name, a message count and
 * a consumer count. A sender fills the fields through the setters, and a receiver gets them back
 * through readBody. Both ends extend the superclass body with the three fields in one fixed order.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.util.ProtocolUtil;

/**
 * A server's answer to a status query: how many messages and consumers it has for the target.
 */
public class ReplyMessage extends ClusterTargetMessage {
    private String brokerName;
    private long messageCount;
    private int consumerCount;

    /**
     * Builds a reply to send for the target; the fields stay at their defaults until the setters
     * run.
     */
    public ReplyMessage(ClusterTargetInfo target) {
        super((byte) 122, target);
    }

    /**
     * Builds a reply for decoding; the fields are set only when readBody runs.
     */
    public ReplyMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 122);
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(long messageCount) {
        this.messageCount = messageCount;
    }

    public int getConsumerCount() {
        return consumerCount;
    }

    public void setConsumerCount(int consumerCount) {
        this.consumerCount = consumerCount;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        // The order here must match writeBody: name, long count, int count. Any mismatch shifts
        // every later read.
        brokerName = ProtocolUtil.readString(in);
        messageCount = in.readLong();
        consumerCount = in.readInt();
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        ProtocolUtil.writeString(brokerName, out);
        out.writeLong(messageCount);
        out.writeInt(consumerCount);
    }
}
