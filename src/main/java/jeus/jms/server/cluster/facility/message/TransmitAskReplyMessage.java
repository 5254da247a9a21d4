/*
 * Carries the IDs of messages already transmitted for a cluster target. The sending constructor
 * keeps the given list, while the decoding constructor leaves it null until readBody fills it
 * after the superclass body.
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
 * Asks the other servers which of the transmitted messages they hold as received; they answer with
 * a TransmitReplyMessage.
 */
public class TransmitAskReplyMessage extends ClusterTargetMessage {
    private List<MessageID> transmitted;

    public TransmitAskReplyMessage(ClusterTargetInfo target, List<MessageID> transmitted) {
        super((byte) 120, target);
        this.transmitted = transmitted;
    }

    public TransmitAskReplyMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 120);
    }

    public List<MessageID> getTransmitted() {
        return transmitted;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        // Reads with the shared readMessageIDs helper, so the list format matches what
        // writeMessageIDs produces in writeBody.
        transmitted = readMessageIDs(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        writeMessageIDs(transmitted, out);
    }
}
