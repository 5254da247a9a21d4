/*
 * Carries a list of message IDs and a success flag for a cluster target, written after the
 * superclass body and read back in the same order. The public constructors fix the type code at
 * 119. The protected ones let a subclass reuse this body under its own code, as
 * TransmitConfirmMessage does with 121.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;

/**
 * The receiver's answer to a transmit request: the message IDs it took and whether it took them.
 */
public class TransmitReplyMessage extends ClusterTargetMessage {
    private List<MessageID> messageIDs;
    private boolean success;

    public TransmitReplyMessage(ClusterTargetInfo target, List<MessageID> messageIDs, boolean success) {
        // Delegates to the protected constructor so the fields are assigned in one place.
        this((byte) 119, target, messageIDs, success);
    }

    public TransmitReplyMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 119);
    }

    protected TransmitReplyMessage(byte opcode, ClusterTargetInfo target, List<MessageID> messageIDs, boolean success) {
        super(opcode, target);
        this.messageIDs = messageIDs;
        this.success = success;
    }

    /**
     * Leaves both fields unset; only readBody fills them.
     */
    protected TransmitReplyMessage(MetaHeader metaHeader, byte opcode) {
        super(metaHeader, opcode);
    }

    public List<MessageID> getMessageIDs() {
        return messageIDs;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        messageIDs = readMessageIDs(in);
        // The flag follows the ID list on the wire; reordering either side breaks decoding.
        success = in.readBoolean();
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        writeMessageIDs(messageIDs, out);
        out.writeBoolean(success);
    }
}
