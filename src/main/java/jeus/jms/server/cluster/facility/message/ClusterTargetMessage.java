/*
 * Base of the cluster messages that concern one target, with the shared wire coding of that target
 * and of message ID lists. A target is written as its Type ordinal in one byte followed by its key
 * as a string, so the receiving side rebuilds it as a TargetKey rather than the sender's own
 * ClusterTargetInfo. Subclass fields follow the target when the subclass calls super first, as
 * BrowseQueueOnClusterMessage does.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.util.ProtocolUtil;

/**
 * A cluster message about one target. Only the target's type and key travel; the receiver finds
 * its own broker for the key through TransmissionUtil.
 */
public abstract class ClusterTargetMessage extends AdminMessage {
    private ClusterTargetInfo target;

    protected ClusterTargetMessage(byte opcode, ClusterTargetInfo target) {
        super(opcode);
        this.target = target;
    }

    protected ClusterTargetMessage(MetaHeader metaHeader, byte opcode) {
        super(metaHeader, opcode);
    }

    public ClusterTargetInfo getTarget() {
        return target;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        // The byte indexes ClusterTargetInfo.Type.values(), so both servers must declare the Type
        // constants in the same order.
        target = new TargetKey(ClusterTargetInfo.Type.values()[in.readByte()], ProtocolUtil.readString(in));
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        out.writeByte(target.getType().ordinal());
        ProtocolUtil.writeString(target.getTargetKey(), out);
    }

    /**
     * Reads the format writeMessageIDs writes: an int count followed by each ID in its own
     * external form, for example a count of 3 and then three IDs. The list is presized to that
     * count.
     */
    protected static List<MessageID> readMessageIDs(DataInput in) throws IOException {
        int size = in.readInt();
        List<MessageID> messageIDs = new ArrayList<MessageID>(size);
        for (int i = 0; i < size; i++) {
            messageIDs.add(new MessageID(in));
        }
        return messageIDs;
    }

    protected static void writeMessageIDs(List<MessageID> messageIDs, DataOutput out) throws IOException {
        out.writeInt(messageIDs.size());
        for (MessageID messageID : messageIDs) {
            messageID.writeExternal(out);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + target + ")";
    }

    /**
     * A target as it arrives from another server.
     */
    private static final class TargetKey implements ClusterTargetInfo {
        private static final long serialVersionUID = 1L;

        private final Type type;
        private final String key;

        TargetKey(Type type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public String getTargetKey() {
            return key;
        }

        @Override
        public Object getClusterTarget() {
            // Always null here, because only the type and key arrived; code that needs the
            // destination or broker has to resolve getTargetKey on its own server.
            return null;
        }

        @Override
        public String toString() {
            return type + ":" + key;
        }
    }
}
