// Stand-in for the host application server's JSR-77 statistics: the serializable value of one statistic.
package jeus.management.j2ee.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

public abstract class StatisticImpl implements Statistic, Serializable {
	private static final long serialVersionUID = 1L;

	protected final String name;
	protected final String unit;
	protected final String description;
	protected final long startTime;
	protected long lastSampleTime;

	protected StatisticImpl(String name, String unit, String description) {
		this.name = name;
		this.unit = unit;
		this.description = description;
		this.startTime = System.currentTimeMillis();
		this.lastSampleTime = startTime;
	}

	protected StatisticImpl(StatisticImpl source) {
		this.name = source.name;
		this.unit = source.unit;
		this.description = source.description;
		this.startTime = source.startTime;
		this.lastSampleTime = source.lastSampleTime;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public String getDescription() {
		return description;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getLastSampleTime() {
		return lastSampleTime;
	}
}
