package jeus.jms.client.util;

/**
 * Guards the requests of a server entry against a reconnect. This plain form, used when failover
 * is disabled, never blocks: no reconnect ever takes the entry.
 */
public class RemoteEntryLock {
	/**
	 * Called before a request uses the entry. Returns false when the entry could not be taken
	 * within the timeout.
	 */
	public boolean tryLock(long timeout) throws InterruptedException {
		return true;
	}

	public void unlock() {
	}

	/**
	 * Called by a reconnect or a cancel before it changes the entry.
	 */
	public void begin() throws InterruptedException {
	}

	public void end() {
	}
}
