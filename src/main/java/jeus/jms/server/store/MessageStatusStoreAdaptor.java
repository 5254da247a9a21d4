package jeus.jms.server.store;

import java.util.List;

import jeus.jms.server.manager.MessageStatus;

/**
 * Turns message status events into status store calls. A status is kept only while the message is
 * in cluster transit: received from another broker and not yet confirmed, or transmitted to one and
 * not yet completed. A produced message's status has nothing to keep.
 */
public class MessageStatusStoreAdaptor {
    private final MessageStatusStore store;

    public MessageStatusStoreAdaptor(MessageStatusStore store) {
        this.store = store;
    }

    public void produce(MessageStatus status) {
    }

    public void prepare(MessageStatus status) {
    }

    public void rollback(MessageStatus status) {
    }

    public void received(MessageStatus[] statuses) {
        store.store(statuses);
    }

    public void receivedConfirm(List<MessageStatus> statuses) {
        store.delete(statuses.toArray(new MessageStatus[statuses.size()]));
    }

    public void transmit(MessageStatus status) {
        store.store(new MessageStatus[] { status });
    }

    public void transmit(MessageStatus[] statuses) {
        store.store(statuses);
    }

    public void recover(MessageStatus status) {
        store.delete(new MessageStatus[] { status });
    }

    public void recover(MessageStatus[] statuses) {
        store.delete(statuses);
    }

    public void completed(MessageStatus[] statuses) {
        store.delete(statuses);
    }

    public void removed(MessageStatus status) {
        store.delete(new MessageStatus[] { status });
    }

    public void removed(MessageStatus[] statuses) {
        store.delete(statuses);
    }
}
