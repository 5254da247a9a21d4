/*
 * Holds one durable subscription's state on top of a topic subscription. It keeps an identity
 * built from the client ID and durable name, a validity flag with a least valid message ID, a
 * recovered flag, and optional sort settings. The first constructor makes an unsorted
 * subscription. The second also sets needSort and stores the direction, key and key type. The
 * valid, least-valid-ID and recovered fields are transient, so Java serialization does not carry
 * them.
 */
package jeus.jms.server.manager;

import jeus.jms.server.config.DurableSubscriptionIdentity;

/**
 * The DurableSubscription class represents the durable subscription for the
 * clientID and the durable name pair that is unique.
 */
public class TopicDurableSubscription extends TopicIdentifiedSubscription {
    /**
     * Built once in each constructor; `getClientID` and `getDurableName` read from it.
     */
    private DurableSubscriptionIdentity identity;

    /**
     * Stays false unless the sorting constructor is used.
     */
    private boolean needSort = false;

    /**
     * Transient, so after Java deserialization this reads false and `leastValidID` reads 0.
     */
    private transient boolean valid;
    private transient long leastValidID;

    private transient boolean recovered;

    /**
     * `ascending`, `key` and `type` have meaning only when `needSort` is true.
     */
    private boolean ascending;
    private String key;
    private String type;

    /**
     * Create the TopicDurableSubscription object with the durable subscription info.
     */
    public TopicDurableSubscription(long uniqueID, TopicManager topicManager,
                                    String clientID, String durableName, String selector,
                                    boolean noLocal, boolean valid, long leastValidID, boolean recovered) {
        // Both constructors pass the same fixed flags to the parent.
        super(uniqueID, topicManager, clientID, durableName, selector, true, false, true, noLocal);

        identity = new DurableSubscriptionIdentity(clientID, durableName);

        this.valid = valid;
        this.leastValidID = leastValidID;

        this.recovered = recovered;
    }

    public TopicDurableSubscription(long uniqueID, TopicManager topicManager,
                                    String clientID, String durableName, String selector,
                                    boolean noLocal, boolean valid, long leastValidID, boolean recovered,
                                    boolean ascending, String key, String type) {
        super(uniqueID, topicManager, clientID, durableName, selector, true, false, true, noLocal);

        identity = new DurableSubscriptionIdentity(clientID, durableName);

        this.valid = valid;
        this.leastValidID = leastValidID;

        this.recovered = recovered;

        // needSort becomes true even when key or type is null.
        needSort = true;
        this.ascending = ascending;
        this.key = key;
        this.type = type;
    }

    /**
     * Returns the {@code DurableSubscriptionIdentity} object for this subscription.
     */
    public DurableSubscriptionIdentity getIdentity() {
        return identity;
    }

    /**
     * Return the client ID.
     */
    public String getClientID() {
        return identity.getClientID();
    }

    /**
     * Return the durable name.
     */
    public String getDurableName() {
        return identity.getDurableName();
    }

    /**
     * Return the selector.
     */
    @Override
    public String getSelector() {
        return this.selector;
    }

    public boolean needSort() {
        return needSort;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public boolean isSelectorEquals(String selector) {
        // Null-safe comparison: null matches only null, so an empty selector "" does not match
        // null, while "a>1" matches "a>1".
        return (this.selector == null && selector == null) ||
                (this.selector != null && selector != null && this.selector.equals(selector));
    }

    /**
     * Returns the noLocal flag.
     */
    public boolean isNolocal() {
        return noLocal;
    }

    /**
     * Returns the valid value.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Sets the valid value.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns the least valid message ID.
     */
    public long getLeastValidID() {
        return leastValidID;
    }

    /**
     * Sets the least valid message ID.
     */
    public void setLeastValidID(long leastValidID) {
        this.leastValidID = leastValidID;
    }

    /**
     * Returns the recovered value.
     */
    public boolean isRecovered() {
        return recovered;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DurableSubscription {");
        b.append(getId()).append(':');
        b.append(identity.getClientID()).append(':');
        b.append(identity.getDurableName()).append(':');
        // A missing selector is written as empty. For example, id 7, client "c", name "d", no
        // selector and unsorted gives "DurableSubscription {7:c:d:::" followed by the destination
        // and "}".
        b.append(selector == null ? "" : selector).append("::");

        if (needSort) {
            b.append(key).append(":");
            b.append(ascending ? "ascending" : "descending").append("::");
        }

        b.append(getDestination());
        b.append("}");
        return b.toString();
    }
}
