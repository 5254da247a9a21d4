package jeus.jms.server.cluster.facility.message;

import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;

/**
 * The transmitter's answer to a reply: the receiver may let the messages arrive (success) or must
 * cancel them.
 */
public class TransmitConfirmMessage extends TransmitReplyMessage {
    public TransmitConfirmMessage(ClusterTargetInfo target, List<MessageID> messageIDs, boolean success) {
        super((byte) 121, target, messageIDs, success);
    }

    public TransmitConfirmMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 121);
    }
}
