package jeus.jms.server.config;

/**
 * Names a durable subscription by client ID and durable name. It is a SubscriptionIdentity, equal
 * to one with the same client ID and name, so either finds the subscription in a map.
 */
public class DurableSubscriptionIdentity extends SubscriptionIdentity {

    public DurableSubscriptionIdentity(String clientID, String durableName) {
        super(clientID, durableName);
    }

    public String getDurableName() {
        return getName();
    }
}
