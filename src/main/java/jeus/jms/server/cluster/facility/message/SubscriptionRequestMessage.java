/*
 * Wraps an admin message together with a request type and a client ID so it can be forwarded to
 * another server. On the wire the type byte and client ID come first, then the inner message's
 * operation ID, then its body. readBody uses that operation ID to choose which class to rebuild.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.util.ProtocolUtil;

public class SubscriptionRequestMessage extends AdminMessage {

    public interface RequestType {
        /**
         * The type field is not checked against these values; readBody stores whatever byte it
         * reads.
         */
        public final byte TRIGGER = 0;
        public final byte ORDER = 1;
    }

    private byte type;

    private String clientId;

    /**
     * writeBody needs this set, since it writes its operation ID and body. The header constructor
     * leaves it null until readBody runs.
     */
    private AdminMessage internalMessage;

    public SubscriptionRequestMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -81);
    }

    public SubscriptionRequestMessage(String clientId, AdminMessage internalMessage, byte type) {
        super((byte) -81);
        this.type = type;
        this.clientId = clientId;
        this.internalMessage = internalMessage;
    }

    public byte getType() {
        return type;
    }

    public String getClientId() {
        return clientId;
    }

    public AdminMessage getInternalMessage() {
        return internalMessage;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        type = in.readByte();

        clientId = ProtocolUtil.readString(in);

        // The inner message's operation ID precedes its body: 7 gives UnsubscribeMessage,
        // anything else CreateConsumerMessage.
        byte opcode = in.readByte();
        // For any other code, the read opcode is passed into the CreateConsumerMessage constructor
        // rather than dropped.
        this.internalMessage = (opcode == 7) ? new UnsubscribeMessage(
                new MetaHeader()) : new CreateConsumerMessage(new MetaHeader(), opcode);

        this.internalMessage.readBody(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        out.writeByte(type);

        ProtocolUtil.writeString(clientId, out);

        // Only the inner operation ID and body are written, not the inner header, so the receiver
        // rebuilds the inner message with a new MetaHeader.
        out.writeByte(this.internalMessage.getOperationID());
        this.internalMessage.writeBody(out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        b.append(super.toString());
        b.append(':');
        b.append("type=").append(type);
        b.append('}');
        return b.toString();
    }
}
