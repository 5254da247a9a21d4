package jeus.jms.server.manager;

/**
 * State of a message in one subscription, as the stores record it: 1 arrived, 2 received from
 * another broker, 4 dispatched, 5 delivered, 6 done.
 */
public abstract class SubscriptionStatus {
    protected final long messageId;
    protected volatile short current;
    private Object storeReference;

    protected SubscriptionStatus(long messageId, short current, Object storeReference) {
        this.messageId = messageId;
        this.current = current;
        this.storeReference = storeReference;
    }

    public long getMessageId() {
        return messageId;
    }

    public short getCurrent() {
        return current;
    }

    public void setCurrent(short current) {
        this.current = current;
    }

    public boolean isStatus(short expected) {
        return current == expected;
    }

    public Object getStoreReference() {
        return storeReference;
    }

    public void setStoreReference(Object storeReference) {
        this.storeReference = storeReference;
    }

    /**
     * The same ids and store reference with {@code next} as the current status.
     */
    public abstract SubscriptionStatus copy(short next);
}
