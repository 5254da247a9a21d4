package jeus.jms.server.store.journal;

import jeus.io.buffer.Buffer;
import jeus.jms.server.store.MessageStoreReference;
import jeus.store.StoreRid;

/**
 * A message's journal record; its content is read back from the journal.
 */
public class JournalMessageStoreReference extends JournalStoreReference implements MessageStoreReference {
	private final JournalMessageStore store;

	public JournalMessageStoreReference(JournalMessageStore store, StoreRid rid) {
		super(store, rid);
		this.store = store;
	}

	public Buffer getContent() {
		return store.getContent(getId());
	}

	@Override
	public JournalMessageStore getStore() {
		return store;
	}
}
