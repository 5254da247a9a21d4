/*
 * Serves both as the query and as the answer of a cluster-wide browse of one queue: the query
 * carries the selector, and an answering server sets its broker name and adds the matching message
 * IDs. After the target, the body holds the selector, the broker name, the ID count as an int and
 * then each ID as a string.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.util.ProtocolUtil;

/**
 * Asks the other servers for the IDs of their messages of a queue that match the selector; the
 * answer carries them with the answering server's name.
 */
public class BrowseQueueOnClusterMessage extends ClusterTargetMessage {
    private String selector;
    private String brokerName;
    /**
     * The list is final and never replaced, so readBody and addMessages only append to it, and
     * getMessageList hands out the live list, not a copy.
     */
    private final List<String> messageList = new ArrayList<String>();

    public BrowseQueueOnClusterMessage(ClusterTargetInfo target, String selector) {
        super((byte) 124, target);
        this.selector = selector;
    }

    public BrowseQueueOnClusterMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 124);
    }

    public String getSelector() {
        return selector;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void addMessages(List<String> messageIDs) {
        messageList.addAll(messageIDs);
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        selector = ProtocolUtil.readString(in);
        brokerName = ProtocolUtil.readString(in);
        // The count comes first, so the reader knows how many strings follow; for example, two IDs
        // are written as 2 and then two strings, and reading them appends two entries.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            messageList.add(ProtocolUtil.readString(in));
        }
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        ProtocolUtil.writeString(selector, out);
        ProtocolUtil.writeString(brokerName, out);
        out.writeInt(messageList.size());
        for (String messageID : messageList) {
            ProtocolUtil.writeString(messageID, out);
        }
    }
}
