package jeus.jms.server.config;

/**
 * Names a durable subscription by client ID and durable name. Used as a map key.
 */
public class DurableSubscriptionIdentity {
    private final String clientID;
    private final String durableName;

    public DurableSubscriptionIdentity(String clientID, String durableName) {
        this.clientID = clientID;
        this.durableName = durableName;
    }

    public String getClientID() {
        return clientID;
    }

    public String getDurableName() {
        return durableName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DurableSubscriptionIdentity)) {
            return false;
        }
        DurableSubscriptionIdentity other = (DurableSubscriptionIdentity) obj;
        return (clientID == null ? other.clientID == null : clientID.equals(other.clientID))
                && (durableName == null ? other.durableName == null : durableName.equals(other.durableName));
    }

    @Override
    public int hashCode() {
        return (clientID == null ? 0 : clientID.hashCode() * 31) + (durableName == null ? 0 : durableName.hashCode());
    }

    @Override
    public String toString() {
        return clientID + ":" + durableName;
    }
}
