/*
 * Identifies an acknowledged durable-subscription message in a transaction record by two ids: the
 * server message id and the durable subscription id. The same message acknowledged through two
 * subscriptions therefore gives two distinct keys, each usable in hash-based lookups.
 */
package jeus.jms.server.xa;

import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.util.message.JeusMessageBundles;

/**
 * Names an acknowledged message of a durable subscription in a transaction record: the server
 * message id and the durable subscription id.
 */
public class XATopicDurableConsumptionKey {
    private final long serverMessageID;
    private final long durableSubscriptionID;

    public XATopicDurableConsumptionKey(long serverMessageID, long durableSubscriptionID) {
        this.serverMessageID = serverMessageID;
        this.durableSubscriptionID = durableSubscriptionID;
    }

    public long getServerMessageID() {
        return serverMessageID;
    }

    public long getDurableSubscriptionID() {
        return durableSubscriptionID;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XATopicDurableConsumptionKey)) {
            return false;
        }
        XATopicDurableConsumptionKey other = (XATopicDurableConsumptionKey) obj;
        // Both ids must match; a key of another class, or null, is never equal.
        return other.serverMessageID == serverMessageID && other.durableSubscriptionID == durableSubscriptionID;
    }

    @Override
    public int hashCode() {
        // Mixes both ids, then folds the high half into the low. For (1, 2), h = 33 and the hash
        // is 33. Pairs such as (0, 33) share that hash, but equals still tells them apart. The
        // product wraps silently for very large ids, which keeps the hash consistent.
        long h = serverMessageID * 31 + durableSubscriptionID;
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._41051, new Object[] { serverMessageID, durableSubscriptionID });
    }
}
