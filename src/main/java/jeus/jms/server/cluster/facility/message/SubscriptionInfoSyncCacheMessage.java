/*
 * Carries a nested map so a remote server can rebuild it: for each topic subscription, a map from
 * server name to that server's ClusterSubscriptionStatus. The sending constructor copies the
 * caller's maps into new ones. writeBody flattens them into counts and entries, and readBody
 * rebuilds them from the same layout.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.cluster.facility.ClusterSubscriptionStatus;
import jeus.jms.server.manager.TopicIdentifiedSubscription;
import jeus.util.ProtocolUtil;

/**
 * Message to send subscription-related information to a remote server.
 */
public class SubscriptionInfoSyncCacheMessage extends AdminMessage {

    /**
     * The outer map is a ConcurrentHashMap, so it cannot hold a null subscription key or a null
     * status map. The inner maps are plain HashMaps.
     */
    private Map<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>>
            subscriptionStatusMap = new ConcurrentHashMap<TopicIdentifiedSubscription, Map<String,
            ClusterSubscriptionStatus>>();

    public SubscriptionInfoSyncCacheMessage() {
        super((byte) -85);
    }

    public SubscriptionInfoSyncCacheMessage(Map<TopicIdentifiedSubscription,
            Map<String, ClusterSubscriptionStatus>> subscriptionInfo) {
        super((byte) -85);
        // copy each per-server status map into a HashMap
        if (!subscriptionInfo.isEmpty()) {
            // Only the maps are copied. The subscription keys and status objects stored are the
            // same instances the caller passed.
            for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> entry : subscriptionInfo
                    .entrySet()) {
                Map<String, ClusterSubscriptionStatus> statusMap = new HashMap<String, ClusterSubscriptionStatus>();
                for (Map.Entry<String, ClusterSubscriptionStatus> info : entry.getValue().entrySet()) {
                    statusMap.put(info.getKey(), info.getValue());
                }
                subscriptionStatusMap.put(entry.getKey(), statusMap);
            }
        }
    }

    public SubscriptionInfoSyncCacheMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -85);
    }

    public Map<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> getSubscriptionStatusMap() {
        return subscriptionStatusMap;
    }

    public boolean isEmpty() {
        return subscriptionStatusMap.isEmpty();
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        int subscInfoSize = in.readInt();
        for (int i = 0; i < subscInfoSize; i++) {
            // Each key is a new subscription object filled from the stream by readExternal.
            TopicIdentifiedSubscription dummySubscription = new TopicIdentifiedSubscription();

            dummySubscription.readExternal(in);

            Map<String, ClusterSubscriptionStatus> statusPerServer = new HashMap<String, ClusterSubscriptionStatus>();
            // This is the server count for the current subscription. Each server entry is a name
            // string followed by the status's own external form.
            int serverSize = in.readInt();
            for (int j = 0; j < serverSize; j++) {
                String serverName = ProtocolUtil.readString(in);
                ClusterSubscriptionStatus status = new ClusterSubscriptionStatus();
                status.readExternal(in);
                statusPerServer.put(serverName, status);
            }
            // If the stream repeats a key equal to an earlier one, the later server map replaces
            // the earlier one.
            subscriptionStatusMap.put(dummySubscription, statusPerServer);
        }
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        // Layout example: one subscription with servers A and B is written as int 1, the
        // subscription, int 2, "A", its status, "B", its status.
        out.writeInt(subscriptionStatusMap.size());
        for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> mapEntry :
                subscriptionStatusMap.entrySet()) {
            mapEntry.getKey().writeExternal(out);
            out.writeInt(mapEntry.getValue().size());
            for (Map.Entry<String, ClusterSubscriptionStatus> statusEntry : mapEntry.getValue().entrySet()) {
                ProtocolUtil.writeString(statusEntry.getKey(), out);
                statusEntry.getValue().writeExternal(out);
            }
        }
    }
}
