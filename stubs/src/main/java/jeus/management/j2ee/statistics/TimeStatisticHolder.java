// Stand-in for the host application server's JSR-77 statistics: a live timing.
package jeus.management.j2ee.statistics;

public class TimeStatisticHolder extends TimeStatisticImpl implements StatisticHolder {
	private static final long serialVersionUID = 1L;

	public TimeStatisticHolder(String name, String unit, String description) {
		super(name, unit, description);
	}

	public synchronized TimeStatisticImpl toValueObject() {
		return new TimeStatisticImpl(this);
	}
}
