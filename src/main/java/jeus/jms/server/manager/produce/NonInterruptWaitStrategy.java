package jeus.jms.server.manager.produce;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.WaitStrategy;

/**
 * Blocking wait strategy that an interrupt of the waiting handler thread does not end: the
 * handler waits on until the sequence is published or the barrier is alerted (shutdown).
 */
public class NonInterruptWaitStrategy implements WaitStrategy {
	private final Lock lock = new ReentrantLock();
	private final Condition processorNotifyCondition = lock.newCondition();

	@Override
	public long waitFor(long sequence, Sequence cursor, Sequence dependentSequence, SequenceBarrier barrier)
			throws AlertException {
		if (cursor.get() < sequence) {
			lock.lock();
			try {
				while (cursor.get() < sequence) {
					barrier.checkAlert();
					processorNotifyCondition.awaitUninterruptibly();
				}
			} finally {
				lock.unlock();
			}
		}

		long availableSequence;
		while ((availableSequence = dependentSequence.get()) < sequence) {
			barrier.checkAlert();
			Thread.yield();
		}
		return availableSequence;
	}

	@Override
	public void signalAllWhenBlocking() {
		lock.lock();
		try {
			processorNotifyCondition.signalAll();
		} finally {
			lock.unlock();
		}
	}
}
