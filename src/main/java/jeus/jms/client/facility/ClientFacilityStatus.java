package jeus.jms.client.facility;

import jeus.jms.client.util.RemoteEntryLock;

/**
 * Life-cycle state of a client facility. The lock is the read side of the entry lock, so a state
 * change waits while the entry reconnects.
 */
public class ClientFacilityStatus {
	public static final int NONE = 0;
	public static final int INITIATED = 1;
	public static final int STARTED = 2;
	public static final int STOPPED = 3;
	public static final int CLOSE_PREPARED = 4;
	public static final int CLOSED = 5;

	private final RemoteEntryLock lock;
	private volatile int status = NONE;

	public ClientFacilityStatus(RemoteEntryLock lock) {
		this.lock = lock;
	}

	public void setInitiated() {
		status = INITIATED;
	}

	/**
	 * @param recover whether the start replays the state after a reconnect
	 */
	public void setStarted(boolean recover) {
		status = STARTED;
	}

	public void setStoppedd(boolean recover) {
		status = STOPPED;
	}

	public void setClosePrepared() {
		status = CLOSE_PREPARED;
	}

	public void setClosed() {
		status = CLOSED;
	}

	public boolean isStarted() {
		return status == STARTED;
	}

	public boolean isStopped() {
		return status == STOPPED;
	}

	public boolean isClosePrepared() {
		return status == CLOSE_PREPARED;
	}

	public boolean isClosed() {
		return status == CLOSED;
	}

	public boolean compare(int value) {
		return status == value;
	}

	public boolean tryLock(long timeout) throws InterruptedException {
		return lock.tryLock(timeout);
	}

	public void unlock() {
		lock.unlock();
	}

	@Override
	public String toString() {
		return String.valueOf(status);
	}
}
