/*
 * Binds the message store adaptor to one topic's manager, which serves only its text form; every
 * store call is inherited unchanged.
 */
package jeus.jms.server.store;

import jeus.jms.server.manager.TopicManager;

public class TopicMessageStoreAdaptor extends MessageStoreAdaptor {
    private final TopicManager manager;

    public TopicMessageStoreAdaptor(MessageStore store, TopicManager manager) {
        super(store);
        this.manager = manager;
    }

    @Override
    public String toString() {
        return "TopicMessageStoreAdaptor[" + manager + "]";
    }
}
