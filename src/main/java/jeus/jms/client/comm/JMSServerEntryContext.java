package jeus.jms.client.comm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import jeus.jms.client.JMSServerEntryFactory;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.comm.ServerSelectionPolicy;
import jeus.jms.common.comm.ServerSelectionPolicyFactory;

/**
 * The settings of a connection factory that its server entries use: the service channels of the
 * brokers to connect to, taken in the order of the selection policy (round-robin or random), and
 * how to behave when the connection is lost.
 */
public class JMSServerEntryContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String factoryName;
	private final String policyType;
	private final List<JMSServiceChannelAddress> addresses;

	private boolean failoverEnabled;
	private boolean reconnectEnabled;
	private boolean sslSupport;
	private boolean xaRecovery;
	private long requestBlockingTime = JeusJMSProperties.DEFAULT_REQUEST_BLOCKING_TIME;
	private long reconnectPeriod = 60000L;
	private long reconnectInterval = JeusJMSProperties.DEFAULT_RECONNECT_INTERVAL;

	private transient ServerSelectionPolicy policy;
	private transient JMSServerEntryFactory entryFactory;

	/**
	 * @param policyType ServerSelectionPolicyFactory.ROUND_ROBIN_POLICY or RANDOM_POLICY
	 */
	public JMSServerEntryContext(String factoryName, String policyType, List<JMSServiceChannelAddress> addresses) {
		this.factoryName = factoryName;
		this.policyType = policyType;
		this.addresses = new ArrayList<JMSServiceChannelAddress>(addresses);
	}

	public String getFactoryName() {
		return factoryName;
	}

	public String getServerSelectionPolicyType() {
		return policyType;
	}

	private synchronized ServerSelectionPolicy getPolicy() {
		if (policy == null) {
			List<TransportConnector> connectors = new ArrayList<TransportConnector>();
			for (JMSServiceChannelAddress address : addresses)
				connectors.add(new TransportConnector(address));
			policy = ServerSelectionPolicyFactory.createServerSelectionPolicy(policyType, connectors);
		}
		return policy;
	}

	/**
	 * The connectors to try, one round in the policy's order.
	 */
	public Enumeration<TransportConnector> getConnectorEnumeration() {
		return getPolicy().getConnectorEnumeration();
	}

	/**
	 * The service channels of the brokers this factory reaches.
	 */
	public Collection<JMSServiceChannelAddress> getActiveAddresses() {
		return getPolicy().getAddresses();
	}

	public synchronized JMSServerEntryFactory getJMSServerEntryFactory() {
		if (entryFactory == null)
			entryFactory = new JMSServerEntryFactory(this);
		return entryFactory;
	}

	/**
	 * Whether a lost connection is recovered: requests wait while the entry reconnects, and what
	 * was not answered is sent again.
	 */
	public boolean isFailoverEnabled() {
		return failoverEnabled;
	}

	public void setFailoverEnabled(boolean failoverEnabled) {
		this.failoverEnabled = failoverEnabled;
	}

	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}

	public void setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
	}

	public boolean isSslSupport() {
		return sslSupport;
	}

	public void setSslSupport(boolean sslSupport) {
		this.sslSupport = sslSupport;
	}

	/**
	 * Whether the entries serve a transaction manager recovering XA transactions.
	 */
	public boolean isXaRecovery() {
		return xaRecovery;
	}

	public void setXaRecovery(boolean xaRecovery) {
		this.xaRecovery = xaRecovery;
	}

	public long getRequestBlockingTime() {
		return requestBlockingTime;
	}

	public void setRequestBlockingTime(long requestBlockingTime) {
		this.requestBlockingTime = requestBlockingTime;
	}

	/**
	 * How long a lost connection is tried again, in milliseconds.
	 */
	public long getReconnectPeriod() {
		return reconnectPeriod;
	}

	public void setReconnectPeriod(long reconnectPeriod) {
		this.reconnectPeriod = reconnectPeriod;
	}

	/**
	 * The wait between two rounds of reconnect tries, in milliseconds.
	 */
	public long getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(long reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public String toString() {
		return factoryName + addresses;
	}
}
