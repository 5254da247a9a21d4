package jeus.jms.server.cluster;

/**
 * Settings of the JMS cluster, read once from system properties.
 */
public final class JMSClusterProperties {
	/**
	 * Class name of the AvailabilityEntryFactory that joins the cluster.
	 */
	public static final String AVAILABILITY_MANAGEMENT_PROVIDER = System.getProperty(
			"jeus.jms.cluster.availabilityManagementProvider",
			"jeus.jms.server.availability.scf.JMSExternalSCFEntryFactory");

	/**
	 * Milliseconds between resends of a reply or request that waits for its confirmation.
	 */
	public static final long CONFIRM_TIMEOUT = Long.getLong("jeus.jms.cluster.confirmTimeout", 5000L);

	/**
	 * Milliseconds to wait for the answers of a query sent to the cluster.
	 */
	public static final long STATUS_QUERY_TIMEOUT = Long.getLong("jeus.jms.cluster.statusQueryTimeout", 5000L);

	/**
	 * Messages taken for one demand from another server.
	 */
	public static final int MESSAGES_PER_REQUEST = Integer.getInteger("jeus.jms.cluster.messagesPerRequest", 10);

	/**
	 * Durable name prefix of the subscription a topic keeps for each remote server; the topic name
	 * follows it.
	 */
	public static final String DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX = System.getProperty(
			"jeus.jms.cluster.distributedTopicPrefix", "__distributed__");

	private JMSClusterProperties() {
	}
}
