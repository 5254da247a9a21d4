/*
 * Sends a whole string-to-string map to another server and rebuilds it on receipt. On the wire it
 * is a count followed by that many key/value string pairs.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * Message to send the client-id map to a remote server.
 */
public class ClientIdSyncCacheMessage extends AdminMessage {

    /**
     * Starts empty for the header and no-argument constructors. The map constructor replaces it
     * with the caller's own map, not a copy, so later changes by the caller show up when the
     * message is written.
     */
    private Map<String, String> clientIdMap = new HashMap<String, String>();

    public ClientIdSyncCacheMessage() {
        super((byte) -97);
    }

    public ClientIdSyncCacheMessage(Map<String, String> clientIdMap) {
        super((byte) -97);
        this.clientIdMap = clientIdMap;
    }

    public ClientIdSyncCacheMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -97);
    }

    public Map<String, String> getClientIdMap() {
        return clientIdMap;
    }

    public boolean isEmpty() {
        return clientIdMap.isEmpty();
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        // Pairs read are added into the existing map, and a key repeated in the stream keeps its
        // last value.
        int connInfoSize = in.readInt();
        for (int i = 0; i < connInfoSize; i++) {
            String clientId = ProtocolUtil.readString(in);
            String serverName = ProtocolUtil.readString(in);
            clientIdMap.put(clientId, serverName);
        }
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        // The written count matches the pairs that follow. Entry order is whatever the map yields,
        // which does not matter because readBody rebuilds a map.
        out.writeInt(clientIdMap.size());
        for (Map.Entry<String, String> entry : clientIdMap.entrySet()) {
            ProtocolUtil.writeString(entry.getKey(), out);
            ProtocolUtil.writeString(entry.getValue(), out);
        }
    }
}
