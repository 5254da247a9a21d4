/*
 * Management interface of a topic; it adds nothing to the destination one.
 */
package jeus.jms.server.mbean;

import javax.management.Description;

@Description("A topic of the JMS engine.")
public interface JMSTopicDestinationResourceMBean extends JMSDestinationResourceMBean {
}
