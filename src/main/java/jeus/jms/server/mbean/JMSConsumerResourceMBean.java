/*
 * Declares the registration constants of a consumer's MBean; its six ancestor keys extend a
 * connection's four with the connection and the session.
 */
package jeus.jms.server.mbean;

import javax.management.Description;

import jeus.management.j2ee.J2EEResourceMBean;

@Description("A message consumer of a JMS session.")
public interface JMSConsumerResourceMBean extends J2EEResourceMBean {
	public static final String JEUS_TYPE = "JMSConsumerResource";
	public static final String J2EE_TYPE = "JeusService";
	public static final String[] parentKeyMap = {"J2EEServer", "JMSResource", "JMSServiceChannel", "JMSClientResource",
			"JMSConnectionResource", "JMSSessionResource"};
}
