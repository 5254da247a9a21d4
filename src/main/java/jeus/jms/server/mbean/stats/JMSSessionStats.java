package jeus.jms.server.mbean.stats;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * The JSR-77 session statistics with the send time and the transaction counts.
 */
public interface JMSSessionStats extends javax.management.j2ee.statistics.JMSSessionStats {
	TimeStatistic getSendTime();

	CountStatistic getCommitCount();

	CountStatistic getRollbackCount();

	CountStatistic getTransactionCount();
}
