// Stand-in for the host application server's JSR-77 statistics: the value of a bounded range, with the highest and
// lowest values it has reached.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

public class BoundedRangeStatisticImpl extends StatisticImpl implements BoundedRangeStatistic {
	private static final long serialVersionUID = 1L;

	protected final long lowerBound;
	protected final long upperBound;
	protected long current;
	protected long highWaterMark;
	protected long lowWaterMark;

	protected BoundedRangeStatisticImpl(String name, String unit, String description, long lowerBound, long upperBound) {
		super(name, unit, description);
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	protected BoundedRangeStatisticImpl(BoundedRangeStatisticImpl source) {
		super(source);
		this.lowerBound = source.lowerBound;
		this.upperBound = source.upperBound;
		this.current = source.current;
		this.highWaterMark = source.highWaterMark;
		this.lowWaterMark = source.lowWaterMark;
	}

	public long getLowerBound() {
		return lowerBound;
	}

	public long getUpperBound() {
		return upperBound;
	}

	public long getCurrent() {
		return current;
	}

	public long getHighWaterMark() {
		return highWaterMark;
	}

	public long getLowWaterMark() {
		return lowWaterMark;
	}
}
