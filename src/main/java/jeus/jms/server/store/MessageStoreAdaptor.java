package jeus.jms.server.store;

import java.util.ArrayList;
import java.util.List;

import jeus.jms.server.message.ServerMessage;

/**
 * Turns a destination's message events into message store calls. Removal and completion go to the
 * store the message was written to, which may be a store taken over from a failed broker.
 */
public class MessageStoreAdaptor {
    protected final MessageStore store;

    public MessageStoreAdaptor(MessageStore store) {
        this.store = store;
    }

    public long createUniqueID() {
        return store.createUniqueID();
    }

    public void produce(ServerMessage message) {
        store.insert(true, message);
    }

    public void produce(List<ServerMessage> messages) {
        if (!messages.isEmpty()) {
            store.insert(messages.toArray(new ServerMessage[messages.size()]));
        }
    }

    /**
     * Inside an XA phase the store defers the write to the participant's synchronization.
     */
    public void prepare(ServerMessage message) {
        store.insert(false, message);
    }

    public void rollback(ServerMessage message) {
        if (message.getStoreReference() != null) {
            message.getStore().delete(true, message);
        }
    }

    /**
     * Messages received from another broker are kept when they are persistent.
     */
    public void received(ServerMessage[] messages) {
        List<ServerMessage> persistent = new ArrayList<ServerMessage>(messages.length);
        for (ServerMessage message : messages) {
            if (message.isPersistent() && message.getStoreReference() == null) {
                persistent.add(message);
            }
        }
        produce(persistent);
    }

    public void removed(ServerMessage message, boolean sync) {
        message.getStore().delete(sync, message);
    }

    public void completed(ServerMessage message) {
        message.getStore().completed(message);
    }
}
