// Stand-in for the host application server's JSR-77 statistics: the value of a count.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.CountStatistic;

public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
	private static final long serialVersionUID = 1L;

	protected long count;

	protected CountStatisticImpl(String name, String unit, String description) {
		super(name, unit, description);
	}

	protected CountStatisticImpl(CountStatisticImpl source) {
		super(source);
		this.count = source.count;
	}

	public long getCount() {
		return count;
	}
}
