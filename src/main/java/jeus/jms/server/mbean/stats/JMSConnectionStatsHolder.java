/*
 * Keeps live statistics for one JMS connection: three counters (transacted sessions, sessions,
 * connection consumers) plus vectors of session holders and connection-consumer holders. Callers
 * add and remove child holders as sessions and consumers come and go. toValueObject converts each
 * child to its value object and builds a JMSConnectionStatsImpl from the copies and the statistic
 * map.
 */
package jeus.jms.server.mbean.stats;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.management.j2ee.statistics.StatsImpl;

public class JMSConnectionStatsHolder extends JMSBaseFacilityStatsHolder {
	private Vector<StatsHolder> sessionStats;
	private Vector<StatsHolder> connectionConsumerStats;
	/**
	 * Zero-length arrays passed to toArray only as type markers; toArray allocates a new array of
	 * the right size whenever the vector is non-empty.
	 */
	private static final JMSSessionStatsHolder[] emptyJMSSessionStats = new JMSSessionStatsHolder[0];
	private static final JMSConsumerStatsHolder[] emptyJMSConnectionConsumerStats = new JMSConsumerStatsHolder[0];

	private static final String transactedSessionCount = "TransactedSessionCount";
	private static final String sessionCount = "SessionCount";
	private static final String connectionConsumerCount = "ConnectionConsumerCount";

	public JMSConnectionStatsHolder() {
		sessionStats = new Vector<StatsHolder>();
		connectionConsumerStats = new Vector<StatsHolder>();
	}

	public JMSConnectionStatsHolder(String name) {
		super(name);
		sessionStats = new Vector<StatsHolder>();
		connectionConsumerStats = new Vector<StatsHolder>();

		// Each create call registers its counter under the key its getter reads, so the getters
		// work only after construction through this constructor.
		createTransactedSessionCount();
		createSessionCount();
		createConnectionConsumerCount();
	}

	/**
	 * True when at least one transacted session is counted, e.g. a count of 2 gives true and 0
	 * gives false.
	 */
	public boolean isTransactional() {
		return (getTransactedSessionCount().getCount() > 0);
	}

	public CountStatisticHolder getTransactedSessionCount() {
		return (CountStatisticHolder) this.getStatistic(transactedSessionCount);
	}

	public CountStatisticHolder getSessionCount() {
		return (CountStatisticHolder) this.getStatistic(sessionCount);
	}

	public CountStatisticHolder getConnectionConsumerCount() {
		return (CountStatisticHolder) this.getStatistic(connectionConsumerCount);
	}

	/**
	 * Builds a new counter and registers it; this is the object getTransactedSessionCount returns
	 * afterward.
	 */
	public CountStatisticHolder createTransactedSessionCount() {
		CountStatisticHolder stat = new CountStatisticHolder(transactedSessionCount,
				"transactedSession", "the number of transacted sessions for a connection");
		this.setStatistic(stat);
		return stat;
	}

	public CountStatisticHolder createSessionCount() {
		CountStatisticHolder stat = new CountStatisticHolder(sessionCount,
				"session", "the number of live sessions for a connection");
		this.setStatistic(stat);
		return stat;
	}

	public CountStatisticHolder createConnectionConsumerCount() {
		CountStatisticHolder stat = new CountStatisticHolder(connectionConsumerCount,
				"connectionConsumer",
				"the number of live connection consumers for a connection");
		this.setStatistic(stat);
		return stat;
	}

	public JMSSessionStatsHolder[] getSessions() {
		// The vector accepts any StatsHolder, but copying into a JMSSessionStatsHolder array
		// throws ArrayStoreException unless every element is a JMSSessionStatsHolder.
		return sessionStats.toArray(emptyJMSSessionStats);
	}

	public JMSConsumerStatsHolder[] getConnectionConsumers() {
		// Every element must be a JMSConsumerStatsHolder for the same reason.
		return connectionConsumerStats.toArray(emptyJMSConnectionConsumerStats);
	}

	public void addJMSSessionStats(StatsHolder stats) {
		sessionStats.add(stats);
	}

	public void addJMSConnectionConsumerStats(StatsHolder stats) {
		connectionConsumerStats.add(stats);
	}

	public void removeJMSSessionStats(StatsHolder stats) {
		sessionStats.remove(stats);
	}

	public void removeJMSConnectionConsumerStats(StatsHolder stats) {
		connectionConsumerStats.remove(stats);
	}

	@Override
	public JMSConnectionStatsImpl toValueObject() {
		// Each vector is copied before it is walked, so concurrent add or remove calls don't
		// disturb the conversion; the size passed to ArrayList is only an initial capacity.
		Enumeration<StatsHolder> elements = new Vector<StatsHolder>(sessionStats).elements();
		ArrayList<StatsImpl> sessionStatsList = new ArrayList<StatsImpl>(sessionStats.size());
		while (elements.hasMoreElements()) {
			StatsHolder element = elements.nextElement();
			sessionStatsList.add(element.toValueObject());
		}
		elements = new Vector<StatsHolder>(connectionConsumerStats).elements();
		ArrayList<StatsImpl> connectionConsumerStatsList = new ArrayList<StatsImpl>(connectionConsumerStats.size());
		while (elements.hasMoreElements()) {
			StatsHolder element = elements.nextElement();
			connectionConsumerStatsList.add(element.toValueObject());
		}
		return new JMSConnectionStatsImpl(getName(), getStatisticImplMap(), sessionStatsList,
				connectionConsumerStatsList);
	}
}
