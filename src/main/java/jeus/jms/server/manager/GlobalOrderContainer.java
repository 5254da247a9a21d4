package jeus.jms.server.manager;

import java.util.List;
import java.util.Map;

import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.message.ServerMessage;

/**
 * Holds back the messages of a destination that carry a global order key until they are next in
 * the order kept across the cluster.
 */
public interface GlobalOrderContainer {
    void publish(ServerMessage message);

    /**
     * True when the container keeps the message, which is then not distributed now.
     */
    boolean enqueue(ServerMessage message);

    void acknowledge(ServerMessage message);

    void expire(ServerMessage message);

    void recover(ServerMessage message);

    void storeStatuses(List<GlobalOrderStatus> statuses);

    void deleteStatuses(List<GlobalOrderStatus> statuses);

    ServerMessage handleSyncRequest(QueueSyncMessageRequest request);

    /**
     * Each key with a message out for distribution, and whether messages of it are held back.
     */
    Map<String, Boolean> getStackedStates();
}
