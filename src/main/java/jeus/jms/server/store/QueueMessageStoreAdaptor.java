package jeus.jms.server.store;

import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.message.ServerMessage;

public class QueueMessageStoreAdaptor extends MessageStoreAdaptor {
    private final QueueManager manager;

    public QueueMessageStoreAdaptor(MessageStore store, QueueManager manager) {
        super(store);
        this.manager = manager;
    }

    /**
     * A message sent on to another broker stays stored here until that broker confirms it, so a
     * persistent one not yet written is written now.
     */
    public void transmit(ServerMessage[] messages) {
        received(messages);
    }

    @Override
    public String toString() {
        return "QueueMessageStoreAdaptor[" + manager + "]";
    }
}
