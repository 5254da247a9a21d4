// Stand-in for the host application server's JSR-77 statistics: a live statistic that the server updates, and the
// snapshot it gives for remote readers.
package jeus.management.j2ee.statistics;

import javax.management.j2ee.statistics.Statistic;

public interface StatisticHolder extends Statistic {
	Statistic toValueObject();
}
