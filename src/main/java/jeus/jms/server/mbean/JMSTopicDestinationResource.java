/*
 * Management bean for a topic: the factory builds it on the topic's manager and registers it under
 * the parent resource's object name. All behaviour beyond that comes from the destination base
 * class.
 */
package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.manager.TopicManager;

/**
 * The MBean of a topic.
 */
public class JMSTopicDestinationResource extends JMSDestinationResource implements JMSTopicDestinationResourceMBean {

	public static JMSTopicDestinationResource createMBean(String name, JMSResource parent, TopicManager manager)
			throws InstanceAlreadyExistsException {
		JMSTopicDestinationResource resource = new JMSTopicDestinationResource(parent, manager);
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	private JMSTopicDestinationResource(JMSResource parent, TopicManager manager) {
		// Parent and manager go to the destination base class unchanged.
		super(parent, manager);
	}
}
