package jeus.jms.server.availability.message;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Asks the master for a copy of the cache; answered by SyncCacheMessage.
 */
public class AskSyncCacheMessage extends AdminMessage {
	public AskSyncCacheMessage() {
		super((byte) -67);
	}

	public AskSyncCacheMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -67);
	}
}
