/*
 * Callbacks an endpoint invokes for each message event, plus a setter for its pending-message
 * count.
 */
package jeus.jms.server.message;

public interface EndpointStatistics {
    public void arrived(ServerMessage message);
    public void expired(ServerMessage message);
    public void delivered(ServerMessage message);
    public void exception(ServerMessage message);
    public void setPendingMessageCount(int messageCount);
}
