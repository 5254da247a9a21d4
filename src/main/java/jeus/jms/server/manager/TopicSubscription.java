/*
 * Describes one topic subscription by its id, topic name, selector and the durable, shared,
 * client-generated and noLocal flags. The full constructor copies the topic name from the local
 * topic manager so it can be sent without that manager. The no-arg constructor exists for
 * readExternal, which fills the fields in exactly the order writeExternal writes them. Neither of
 * those two sets the destination manager.
 */
package jeus.jms.server.manager;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.util.ProtocolUtil;

/**
 * A subscription to a topic. The topic name, selector and flags travel between cluster members
 * (writeExternal/readExternal); the topic manager is the local one.
 */
public class TopicSubscription extends AbstractSubscription {
    private String topicName;
    private boolean durable;
    private boolean shared;
    private boolean genByClient;

    public TopicSubscription() {
    }

    public TopicSubscription(long id, TopicManager topicManager, String selector, boolean durable, boolean shared,
            boolean genByClient, boolean noLocal) {
        super(id, topicManager, selector, noLocal);
        // The name is captured once here, so later serialization never needs the manager.
        this.topicName = topicManager.getDestinationName();
        this.durable = durable;
        this.shared = shared;
        this.genByClient = genByClient;
    }

    @Override
    public TopicManager getDestinationManager() {
        // The manager kept by the base class is returned as a TopicManager, which the full
        // constructor guarantees it is.
        return (TopicManager) destinationManager;
    }

    public String getTopicName() {
        return topicName;
    }

    public boolean isDurable() {
        return durable;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isGenByClient() {
        return genByClient;
    }

    public void readExternal(DataInput in) throws IOException {
        // The order here must match writeExternal field for field: id, topic name, selector,
        // durable, shared, genByClient, noLocal. Changing one method without the other corrupts
        // every later field.
        id = in.readLong();
        topicName = ProtocolUtil.readString(in);
        selector = ProtocolUtil.readString(in);
        durable = in.readBoolean();
        shared = in.readBoolean();
        genByClient = in.readBoolean();
        noLocal = in.readBoolean();
    }

    public void writeExternal(DataOutput out) throws IOException {
        out.writeLong(id);
        ProtocolUtil.writeString(topicName, out);
        ProtocolUtil.writeString(selector, out);
        out.writeBoolean(durable);
        out.writeBoolean(shared);
        out.writeBoolean(genByClient);
        out.writeBoolean(noLocal);
    }
}
