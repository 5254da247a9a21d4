package jeus.jms.server.cluster.facility.message;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;

/**
 * Asks every server for its status of the target; each answers with a ReplyMessage.
 */
public class ClusterTargetStatusQueryMessage extends ClusterTargetMessage {
    public ClusterTargetStatusQueryMessage(ClusterTargetInfo target) {
        super((byte) 123, target);
    }

    public ClusterTargetStatusQueryMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 123);
    }
}
