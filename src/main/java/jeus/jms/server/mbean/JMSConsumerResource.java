/*
 * Registers a consumer's MBean: createMBean reads the destination name and durability from the
 * consumer's subscription manager, builds the statistics, constructs the resource with them and
 * then registers it under the session's ObjectName.
 */
package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.JMSMessageConsumer;
import jeus.jms.server.mbean.stats.JMSConsumerStatsHolder;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;

/**
 * The MBean of a session's message consumer, under its session's MBean.
 */
public class JMSConsumerResource extends JMSEndPointResource implements JMSConsumerResourceMBean {

	public static JMSConsumerResource createMBean(String name, JMSSessionResource parent, JMSMessageConsumer consumer)
			throws InstanceAlreadyExistsException {
		// The resource is constructed before registration, so its statistics are already set when
		// the MBean is registered.
		JMSConsumerResource resource = new JMSConsumerResource(parent,
				createStats(name, consumer.getSubscriptionManager().getDestinationName(), consumer.getSubscriptionManager().isDurable()));
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	/**
	 * The statistics of a consumer without MBean; the origin is its destination.
	 */
	public static JMSEndpointStatsHolder createStats(String name, String destinationName, boolean durable) {
		return new JMSConsumerStatsHolder(name, destinationName);
	}

	/**
	 * Private, so createMBean is the only way to obtain an instance; the statistics go to the base
	 * class, which exposes them.
	 */
	private JMSConsumerResource(JMSSessionResource parent, JMSEndpointStatsHolder stats) {
		super(parent.getObjectName(), stats);
	}
}
