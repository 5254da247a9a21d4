package jeus.jms.server.config;

/**
 * Names a subscription by client ID and subscription name. The client ID may be null (a shared
 * subscription without one). Used as a map key.
 */
public class SubscriptionIdentity {
    private final String clientID;
    private final String name;

    public SubscriptionIdentity(String clientID, String name) {
        this.clientID = clientID;
        this.name = name;
    }

    public String getClientID() {
        return clientID;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SubscriptionIdentity)) {
            return false;
        }
        SubscriptionIdentity other = (SubscriptionIdentity) obj;
        return (clientID == null ? other.clientID == null : clientID.equals(other.clientID))
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return (clientID == null ? 0 : clientID.hashCode() * 31) + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return clientID + "_" + name;
    }
}
