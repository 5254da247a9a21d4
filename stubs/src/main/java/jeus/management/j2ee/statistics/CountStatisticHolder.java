// Stand-in for the host application server's JSR-77 statistics: a live count.
package jeus.management.j2ee.statistics;

public class CountStatisticHolder extends CountStatisticImpl implements StatisticHolder {
	private static final long serialVersionUID = 1L;

	public CountStatisticHolder(String name, String unit, String description) {
		super(name, unit, description);
	}

	public synchronized void increase() {
		setValue(count + 1);
	}

	public synchronized void decrease() {
		setValue(count - 1);
	}

	public synchronized void setValue(long value) {
		count = value;
		lastSampleTime = System.currentTimeMillis();
	}

	public synchronized void update(CountStatisticHolder other) {
		count = other.getCount();
		lastSampleTime = other.getLastSampleTime();
	}

	public synchronized CountStatisticImpl toValueObject() {
		return new CountStatisticImpl(this);
	}
}
