/*
 * Declares the management view of one connection factory of the JMS engine: read-only attributes,
 * each with a description for JMX clients, plus the constants used to register it.
 */
package jeus.jms.server.mbean;

import javax.management.Description;

import jeus.jms.common.JMSServiceChannelAddress;
import jeus.management.j2ee.J2EEResourceMBean;

@Description("A connection factory of the JMS engine.")
public interface JMSConnectionFactoryResourceMBean extends J2EEResourceMBean {
	public static final String JEUS_TYPE = "JMSConnectionFactoryResource";
	public static final String J2EE_TYPE = "JeusService";
	/**
	 * Ancestor keys, outermost first: a factory hangs directly under the JMS resource, the same
	 * two levels as a destination, not under a service channel or a client.
	 */
	public static final String[] parentKeyMap = {"J2EEServer", "JMSResource"};

	@Description("The name of the connection factory")
	public String getFactoryName();

	@Description("The JNDI name of the connection factory")
	public String getExportName();

	@Description("The type of the connection factory (nonxa, queue, topic, xa, xaqueue, xatopic)")
	public String getFactoryType();

	@Description("The client ID the connections of the factory use")
	public String getClientID();

	@Description("The maximum number of threads of a session")
	public int getMaxSessionThread();

	@Description("Whether the engine is part of a cluster")
	public boolean isCluster();

	@Description("How a client chooses among the addresses")
	public String getServerSelectionPolicyType();

	@Description("The addresses the clients of the factory connect to")
	public JMSServiceChannelAddress[] getAddresses();
}
