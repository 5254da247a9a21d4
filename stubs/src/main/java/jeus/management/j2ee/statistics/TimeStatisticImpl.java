// Stand-in for the host application server's JSR-77 statistics: the value of a timing.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

public class TimeStatisticImpl extends StatisticImpl implements TimeStatistic {
	private static final long serialVersionUID = 1L;

	protected long count;
	protected long maxTime;
	protected long minTime;
	protected long totalTime;

	protected TimeStatisticImpl(String name, String unit, String description) {
		super(name, unit, description);
	}

	protected TimeStatisticImpl(TimeStatisticImpl source) {
		super(source);
		this.count = source.count;
		this.maxTime = source.maxTime;
		this.minTime = source.minTime;
		this.totalTime = source.totalTime;
	}

	public long getCount() {
		return count;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public long getTotalTime() {
		return totalTime;
	}
}
