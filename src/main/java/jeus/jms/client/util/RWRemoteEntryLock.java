package jeus.jms.client.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jeus.jms.client.JMSServerEntry;

/**
 * Entry lock for failover: requests share the read side, a reconnect holds the write side, so
 * requests wait while the entry reconnects. The reconnecting thread itself may still send, as a
 * write holder also gets the read side.
 */
public class RWRemoteEntryLock extends RemoteEntryLock {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final JMSServerEntry entry;

	public RWRemoteEntryLock(JMSServerEntry entry) {
		this.entry = entry;
	}

	@Override
	public boolean tryLock(long timeout) throws InterruptedException {
		return lock.readLock().tryLock(timeout, TimeUnit.MILLISECONDS);
	}

	@Override
	public void unlock() {
		lock.readLock().unlock();
	}

	@Override
	public void begin() throws InterruptedException {
		lock.writeLock().lockInterruptibly();
	}

	@Override
	public void end() {
		lock.writeLock().unlock();
	}

	@Override
	public String toString() {
		return "RWRemoteEntryLock[" + entry + "]";
	}
}
