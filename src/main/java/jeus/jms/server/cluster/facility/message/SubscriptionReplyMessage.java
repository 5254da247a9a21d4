/*
 * Reports the outcome of a subscription request from a named sender. It carries a result byte and
 * an optional reason, written after the admin-message body as sender name, result and reason.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

public class SubscriptionReplyMessage extends AdminMessage {

    public interface ReplyType {
        public final byte SUCCESS = 0x11;
        /**
         * As a byte this is -17, so it is negative, while SUCCESS is 17.
         */
        public final byte FAIL = (byte) 0xef;
    }

    private String senderName;

    private byte result;

    private String reason;

    public SubscriptionReplyMessage(String senderName, byte result) {
        // The two-argument form leaves the reason null.
        this(senderName, result, null);
    }

    public SubscriptionReplyMessage(String senderName, byte result, String reason) {
        super((byte) -82);
        this.senderName = senderName;
        this.result = result;
        this.reason = reason;
    }

    public SubscriptionReplyMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -82);
    }

    public String getSenderName() {
        return senderName;
    }

    public byte getResult() {
        return result;
    }

    public boolean isOkay() {
        // Any positive result counts as success, so SUCCESS (17) passes, while FAIL (-17) and 0 do
        // not.
        return result > 0;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        senderName = ProtocolUtil.readString(in);

        result = in.readByte();

        reason = ProtocolUtil.readString(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        ProtocolUtil.writeString(senderName, out);

        out.writeByte(result);

        ProtocolUtil.writeString(reason, out);
    }

    @Override
    public String toString() {
        // Only the superclass text and the result byte appear; the sender name and reason are left
        // out.
        StringBuilder b = new StringBuilder("{");
        b.append(super.toString());
        b.append(':');
        b.append("result=").append(result);
        b.append('}');
        return b.toString();
    }
}
