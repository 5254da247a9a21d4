/*
 * Registers a connection consumer as a management bean under its connection's bean. createMBean
 * builds consumer statistics named by the bean name and the destination of the consumer's
 * subscription manager, then registers with the parent key chain. createStats is public and
 * static, so statistics can be built without a bean. It returns the consumer holder typed only as
 * an endpoint holder.
 */
package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.JMSConnectionConsumer;
import jeus.jms.server.mbean.stats.JMSConsumerStatsHolder;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;

/**
 * The MBean of a connection consumer, under its connection's MBean.
 */
public class JMSConnectionConsumerResource extends JMSEndPointResource implements JMSConnectionConsumerResourceMBean {

	public static JMSConnectionConsumerResource createMBean(String name, JMSConnectionResource parent,
			JMSConnectionConsumer consumer) throws InstanceAlreadyExistsException {
		JMSConnectionConsumerResource resource = new JMSConnectionConsumerResource(parent,
				createStats(name, consumer.getSubscriptionManager().getDestinationName()));
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	public static JMSEndpointStatsHolder createStats(String name, String destinationName) {
		return new JMSConsumerStatsHolder(name, destinationName);
	}

	private JMSConnectionConsumerResource(JMSConnectionResource parent, JMSEndpointStatsHolder stats) {
		super(parent.getObjectName(), stats);
	}
}
