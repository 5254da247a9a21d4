/*
 * Identifies a produced message in a transaction record by its server message id alone. Two keys
 * built from the same id are equal and hash alike, so they find the same entry in a hash-based
 * collection.
 */
package jeus.jms.server.xa;

import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.util.message.JeusMessageBundles;

/**
 * Names a produced message in a transaction record: the server message id.
 */
public class XAProductionKey {
    private final long serverMessageID;

    public XAProductionKey(long serverMessageID) {
        this.serverMessageID = serverMessageID;
    }

    public long getServerMessageID() {
        return serverMessageID;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof XAProductionKey && ((XAProductionKey) obj).serverMessageID == serverMessageID;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones. For id 4294967297 (2^32+1): 4294967297 ^ 1 =
        // 2^32, which casts to int 0.
        return (int) (serverMessageID ^ (serverMessageID >>> 32));
    }

    @Override
    public String toString() {
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._41021, new Object[] { serverMessageID });
    }
}
