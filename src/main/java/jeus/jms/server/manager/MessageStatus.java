/*
 * Tracks one message's state in its destination. The status code and queued time are volatile and
 * the reference count atomic, so threads update them without a lock, while message and
 * storeReference are plain fields. A status is made fresh, local or not, or read back from a store
 * with an id and a code but no message.
 */
package jeus.jms.server.manager;

import java.util.concurrent.atomic.AtomicInteger;

import jeus.jms.server.message.ServerMessage;

/**
 * State of a server message in its destination: the status code the stores record (16 arrived,
 * 32 received, 48 transmitted, 64 distributed, 80 expired, 96 completed), the number of
 * subscription messages still holding it and the time it was queued.
 */
public class MessageStatus {
    private final boolean local;
    /**
     * -1 for a fresh status, the stored message id for one read back.
     */
    private final long recoveredID;
    private volatile short current;
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * -1 until setQueuedTime is called.
     */
    private volatile long queuedTime = -1L;
    private ServerMessage message;
    private Object storeReference;

    public MessageStatus(boolean local) {
        this.local = local;
        this.recoveredID = -1L;
    }

    // a status read back from a store
    public MessageStatus(Object storeReference, long messageId, short current) {
        // A status read back is never local, and its reference count starts at zero.
        this.local = false;
        this.storeReference = storeReference;
        this.recoveredID = messageId;
        this.current = current;
    }

    public long getMessageID() {
        // The attached message's id wins; without a message, a recovered status reports its stored
        // id and a fresh one -1.
        return (message != null) ? message.getId() : recoveredID;
    }

    public short getCurrent() {
        return current;
    }

    public void setCurrent(short current) {
        this.current = current;
    }

    public ServerMessage getMessage() {
        return message;
    }

    public void setMessage(ServerMessage message) {
        this.message = message;
    }

    public Object getStoreReference() {
        return storeReference;
    }

    public void setStoreReference(Object storeReference) {
        this.storeReference = storeReference;
    }

    public int increaseReferenceCount() {
        return referenceCount.incrementAndGet();
    }

    public int decreaseReferenceCount() {
        return referenceCount.decrementAndGet();
    }

    public int getReferenceCount() {
        return referenceCount.get();
    }

    public long getQueuedTime() {
        return queuedTime;
    }

    public void setQueuedTime(long queuedTime) {
        this.queuedTime = queuedTime;
    }

    public String toString() {
        return "MS[" + getMessageID() + ':' + current + ':' + referenceCount.get() + (local ? ":L]" : "]");
    }
}
