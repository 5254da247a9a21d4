// Stand-in for the host application server's bounded id sequence: an incrementor counts 1, 2, ...
// up to Integer.MAX_VALUE and wraps to 1; a decrementor counts -1, -2, ... and wraps to -1.
package jeus.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicBoundedInteger {
	private final AtomicInteger value = new AtomicInteger(0);
	private final boolean increment;

	private AtomicBoundedInteger(boolean increment) {
		this.increment = increment;
	}

	public static AtomicBoundedInteger getIncrementor() {
		return new AtomicBoundedInteger(true);
	}

	public static AtomicBoundedInteger getDecrementor() {
		return new AtomicBoundedInteger(false);
	}

	public int getNextValue() {
		while (true) {
			int current = value.get();
			int next;
			if (increment)
				next = current >= Integer.MAX_VALUE || current < 0 ? 1 : current + 1;
			else
				next = current <= Integer.MIN_VALUE || current > 0 ? -1 : current - 1;
			if (value.compareAndSet(current, next))
				return next;
		}
	}

	public int get() {
		return value.get();
	}

	public void set(int newValue) {
		value.set(newValue);
	}
}
