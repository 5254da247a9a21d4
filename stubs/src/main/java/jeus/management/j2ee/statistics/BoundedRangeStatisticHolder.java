// Stand-in for the host application server's JSR-77 statistics: a live bounded range.
package jeus.management.j2ee.statistics;

public class BoundedRangeStatisticHolder extends BoundedRangeStatisticImpl implements StatisticHolder {
	private static final long serialVersionUID = 1L;

	public BoundedRangeStatisticHolder(String name, String unit, String description, long lowerBound, long upperBound) {
		super(name, unit, description, lowerBound, upperBound);
	}

	public void increase() {
		increase(1);
	}

	public void decrease() {
		decrease(1);
	}

	public synchronized void increase(long amount) {
		setCurrent(current + amount);
	}

	public synchronized void decrease(long amount) {
		setCurrent(current - amount);
	}

	private void setCurrent(long value) {
		current = value;
		highWaterMark = Math.max(highWaterMark, value);
		lowWaterMark = Math.min(lowWaterMark, value);
		lastSampleTime = System.currentTimeMillis();
	}

	public synchronized BoundedRangeStatisticImpl toValueObject() {
		return new BoundedRangeStatisticImpl(this);
	}
}
