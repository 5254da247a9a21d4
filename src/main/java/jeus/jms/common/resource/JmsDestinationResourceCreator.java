/*
 * Registers a JMS destination from a JmsDestinationInfo through the JMS resource MBean, choosing
 * the MBean call by interface name. Queue interfaces go to addQueueDestination, topic interfaces
 * to addTopicDestination, and anything else to addDestination with type byte 120. Names are passed
 * unchanged, both here and in removeResource.
 */
package jeus.jms.common.resource;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import jeus.container.namingenv.EnvironmentException;
import jeus.container.namingenv.JmsDestinationInfo;
import jeus.container.namingenv.ResourceInfo;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.mbean.JMSResourceMBean;

/**
 * JMS Destination Creator
 */
public class JmsDestinationResourceCreator extends JMSResourceCreator {

    public JmsDestinationResourceCreator() {
    }

	public void createResource(String name, ResourceInfo info) throws EnvironmentException {
        try {
            // Every failure in this block, including a wrong info type, is caught below and thrown
            // on as an EnvironmentException.
            if (!(info instanceof JmsDestinationInfo)) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1001, info);
            }

            // The MBean is fetched before the interface name is checked, so every valid info
            // contacts it, even one with an unrecognized interface.
            JMSResourceMBean jmsProxy = getJMSResource();
            // Names are compared to Class.getName values such as "javax.jms.Queue"; the JNDI name
            // from the info goes along as the second argument.
            if (((JmsDestinationInfo) info).getInterfaceName().equals(Queue.class.getName())) {
                jmsProxy.addQueueDestination(name, ((JmsDestinationInfo) info).getJndiName());
            } else if (((JmsDestinationInfo) info).getInterfaceName().equals(TemporaryQueue.class.getName())) {
                jmsProxy.addQueueDestination(name, ((JmsDestinationInfo) info).getJndiName());
            } else if (((JmsDestinationInfo) info).getInterfaceName().equals(Topic.class.getName())) {
                jmsProxy.addTopicDestination(name, ((JmsDestinationInfo) info).getJndiName());
            } else if (((JmsDestinationInfo) info).getInterfaceName().equals(TemporaryTopic.class.getName())) {
                jmsProxy.addTopicDestination(name, ((JmsDestinationInfo) info).getJndiName());
            } else {
                // An unmatched interface name is not an error; it still registers a destination.
                jmsProxy.addDestination((byte) 120,
                        name, ((JmsDestinationInfo) info).getJndiName());
            }

        } catch (JMSException je) {
            throw toEnvironmentException(je);
        } catch (IOException e) {
            throw toEnvironmentException(e);
        }
    }

    /**
     * Errors reported as JMSException or IOException are discarded, so callers learn nothing of a
     * failed removal.
     */
    public void removeResource(String name) {
        try {
            JMSResourceMBean jmsProxy = getJMSResource();
            jmsProxy.removeDestination(name);
        } catch (JMSException je) {
        } catch (IOException e) {
        }
    }
}
