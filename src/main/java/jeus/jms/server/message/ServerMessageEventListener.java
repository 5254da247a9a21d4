package jeus.jms.server.message;

/**
 * Optional hooks around the events of a server message. The class named by
 * JeusJMSProperties.SERVER_MESSAGE_EVENT_LISTENER is loaded once by ServerMessage.
 */
public interface ServerMessageEventListener {
    void onBeforeArrive(ServerMessage message);

    void onAfterArrive(ServerMessage message);

    void onBeforeDistribute(ServerMessage message);

    void onAfterDistribute(ServerMessage message);

    void onBeforeComplete(ServerMessage message);

    void onAfterComplete(ServerMessage message);

    void onBeforeSchedule(ServerMessage message);

    void onAfterSchedule(ServerMessage message);
}
