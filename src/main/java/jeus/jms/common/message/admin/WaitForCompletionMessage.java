package jeus.jms.common.message.admin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Queued behind the work of a serial handler, it tells whoever waits for it that the work before
 * it is done (114). It never leaves the process.
 */
public class WaitForCompletionMessage extends AdminMessage {
	private final CountDownLatch latch = new CountDownLatch(1);

	public WaitForCompletionMessage() {
		super((byte) 114);
	}

	public void completed() {
		latch.countDown();
	}

	/**
	 * Returns false when the time, in milliseconds, ran out first.
	 */
	public boolean waitFor(long timeout) {
		try {
			return latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
