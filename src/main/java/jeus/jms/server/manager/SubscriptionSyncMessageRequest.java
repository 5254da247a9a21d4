/*
 * Represents one synchronous receive waiting on a SubscriptionQueue, built from an AdminMessage
 * that carries the observer ID, a no-wait flag and a wait time. execute tags a handed-over message
 * with the observer ID and runs it through the queue. invalidate retires the request once, and
 * checkTimeout reports whether it is still in time.
 */
package jeus.jms.server.manager;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;

class SubscriptionSyncMessageRequest implements SyncMessageRequest<SubscriptionMessage> {
    private AtomicBoolean invalid = new AtomicBoolean(false);
    private final boolean noWait;
    private final long timeoutDue;
    private final long waitTime;
    private final int observerID;
    private final SubscriptionQueue msgQueue;

    public SubscriptionSyncMessageRequest(SubscriptionQueue msgQueue, AdminMessage request) {
        this.msgQueue = msgQueue;
        this.observerID = request.getObserverID();
        this.noWait = request.getBooleanFlag();
        this.waitTime = request.getLongFlag();
        // A wait time of 0 means no deadline and is stored as 0; a wait time of 5000 taken at time
        // T gives a deadline of T + 5000.
        timeoutDue = (waitTime == 0) ? 0 : (System.currentTimeMillis() + waitTime);
    }

    @Override
    public void execute(SubscriptionMessage message) {
        message.setObserverID(observerID);
        msgQueue.execute(message);
    }

    @Override
    public boolean isValid() {
        return !invalid.get();
    }

    @Override
    public boolean isWait() {
        return !noWait;
    }

    @Override
    public boolean isSelected(ServerMessage message) {
        return true;
    }

    @Override
    public boolean checkTimeout() {
        // True while a valid request has no deadline, or while the deadline has not passed: with a
        // deadline of T + 5000, it holds up to and including that millisecond.
        return (!this.invalid.get() && timeoutDue == 0) ||
                (timeoutDue >= System.currentTimeMillis());
    }

    @Override
    public long getTimeout() {
        return waitTime;
    }

    @Override
    public boolean invalidate() {
        // Only the first call succeeds and returns true, so two concurrent callers cannot both
        // claim the request.
        return invalid.compareAndSet(false, true);
    }

    public String toString() {
        return observerID + (noWait ? "" : ("-->" + ((timeoutDue == 0) ? "infinite" : new Date(timeoutDue).toString())));
    }
}
