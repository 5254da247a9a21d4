package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.policy.ExpirationPolicy;
import jeus.xml.binding.jeusDD.DestinationType;

/**
 * Builds the server's destinations (from the configuration or a client's request) and their
 * managers.
 */
public class DestinationFactory {

    public static JeusDestination createDestination(DestinationType descriptor) throws JMSException {
        byte type = "queue".equals(descriptor.getType().value()) ? (byte) 81 : (byte) 84;
        JeusDestination destination = createDestination(type, descriptor.getName(), descriptor.getExportName(), false);
        destination.setMessageGroupPass(descriptor.isMessageGroupPass());
        destination.setMessageGroupExpirationTime(descriptor.getMessageGroupExpirationTime());
        if (type == 84)
            ((JeusTopic) destination).setMulticast(descriptor.getMulticastAddress(), descriptor.getMulticastPort(),
                    descriptor.getBufferSize(), descriptor.getThreadPoolMinSize(), descriptor.getThreadPoolMaxSize());
        return destination;
    }

    /**
     * A queue for type 81 ('Q'), a topic otherwise, of this broker.
     */
    public static JeusDestination createDestination(byte type, String name, String exportName, boolean multipleReceiver)
            throws JMSException {
        String brokerName = JMSEngine.getJMSEngine().getBrokerName();
        JeusDestination destination = (type == 81) ? new JeusQueue(brokerName, name) : new JeusTopic(brokerName, name);
        destination.setExportName(exportName == null ? name : exportName);
        return destination;
    }

    /**
     * A destination without an expiration policy (also one read back from a store, where the
     * policy is not kept) removes its expired messages.
     */
    public static DestinationManager createDestinationManager(JeusDestination destination) throws JMSException {
        if (destination.getExpirationPolicy() == null)
            destination.setExpirationPolicy(ExpirationPolicy.REMOVE);
        if (destination.getType() == 81)
            return new QueueManagerImpl((JeusQueue) destination);
        return new TopicManager((JeusTopic) destination);
    }
}
