// Stand-in for the host application server's JSR-77 statistics: the live statistics of one managed object, by name.
package jeus.management.j2ee.statistics;

import java.util.Hashtable;
import java.util.Map;

import javax.management.j2ee.statistics.Statistic;

public class StatsHolder {
	private final String name;
	private final Map<String, StatisticHolder> statistics = new Hashtable<String, StatisticHolder>();

	public StatsHolder() {
		this(null);
	}

	public StatsHolder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setStatistic(StatisticHolder statistic) {
		statistics.put(statistic.getName(), statistic);
	}

	public StatisticHolder getStatistic(String statisticName) {
		return statistics.get(statisticName);
	}

	public Hashtable<String, Statistic> getStatisticImplMap() {
		Hashtable<String, Statistic> values = new Hashtable<String, Statistic>();
		for (Map.Entry<String, StatisticHolder> entry : statistics.entrySet())
			values.put(entry.getKey(), entry.getValue().toValueObject());
		return values;
	}

	public StatsImpl toValueObject() {
		return new StatsImpl(name, getStatisticImplMap());
	}
}
