// Stand-in for the host application server's JSR-77 statistics: the serializable snapshot of a group of statistics.
package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.Hashtable;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class StatsImpl implements Stats, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Hashtable<String, Statistic> statistics;

	public StatsImpl() {
		this(null);
	}

	public StatsImpl(String name) {
		this(name, new Hashtable<String, Statistic>());
	}

	public StatsImpl(String name, Hashtable<String, Statistic> statistics) {
		this.name = name;
		this.statistics = statistics;
	}

	public String getName() {
		return name;
	}

	public Statistic getStatistic(String statisticName) {
		return statistics.get(statisticName);
	}

	public String[] getStatisticNames() {
		return statistics.keySet().toArray(new String[0]);
	}

	public Statistic[] getStatistics() {
		return statistics.values().toArray(new Statistic[0]);
	}
}
