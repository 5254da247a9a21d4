/*
 * Collects the server messages of a cluster target, each paired with the global order clock it had
 * when added, and serializes them for another server. addMessage, close and writeBody share the
 * instance lock. Once close returns, no further message joins the map, and a write never sees the
 * map change midway. A decoded request is closed as soon as readBody finishes.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.message.ServerMessage;
import jeus.util.ProtocolUtil;

/**
 * Carries messages of the target to another server, each with its global order clock. Messages
 * are added until the request is closed for sending.
 */
public class TransmitRequestMessage extends ClusterTargetMessage {
    /**
     * Insertion order is kept, so messages are written and read back in the order they were added.
     * Adding the same key again keeps its position but replaces its clock.
     */
    private final Map<ServerMessage, VectorClock> datas = new LinkedHashMap<ServerMessage, VectorClock>();
    private boolean closed;

    public TransmitRequestMessage(ClusterTargetInfo target, ServerMessage message) {
        super((byte) 118, target);
        addMessage(message);
    }

    public TransmitRequestMessage(ClusterTargetInfo target, List<ServerMessage> messages) {
        super((byte) 118, target);
        for (ServerMessage message : messages) {
            addMessage(message);
        }
    }

    public TransmitRequestMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 118);
    }

    /**
     * @return false, without adding it, once the request is closed
     */
    public synchronized boolean addMessage(ServerMessage message) {
        if (closed) {
            return false;
        }
        // The clock is captured at add time, not when the request is written.
        datas.put(message, message.getGlobalOrderClock());
        return true;
    }

    public synchronized void close() {
        closed = true;
    }

    public Map<ServerMessage, VectorClock> getDatas() {
        return datas;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Each message is rebuilt from its client form and initialized. A JMSException from
            // init is wrapped as an IOException, so decoding fails as an I/O error.
            ServerMessage message = new ServerMessage(ClientMessageFactory.readClientMessage(in));
            try {
                message.init();
            } catch (JMSException e) {
                throw new IOException(e);
            }
            datas.put(message, (VectorClock) ProtocolUtil.readObject(in));
        }
        // A received request is closed, so addMessage returns false on it.
        closed = true;
    }

    @Override
    public synchronized void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        out.writeInt(datas.size());
        for (Map.Entry<ServerMessage, VectorClock> entry : datas.entrySet()) {
            // Writes a client copy and then its clock for each entry, the pairing readBody
            // expects.
            ClientMessageFactory.writeClientMessage(entry.getKey().getClientMessageCopy(), out);
            ProtocolUtil.writeObject(entry.getValue(), out);
        }
    }
}
