/*
 * Supplies the type constants and the parent key chain that JMSClientResource uses when
 * registering. The chain runs server, then JMS resource, then service channel.
 */
package jeus.jms.server.mbean;

import javax.management.Description;

import jeus.management.j2ee.J2EEResourceMBean;

@Description("A client connected through a service channel of the JMS engine.")
public interface JMSClientResourceMBean extends J2EEResourceMBean {
	public static final String JEUS_TYPE = "JMSClientResource";
	public static final String J2EE_TYPE = "JeusService";
	public static final String[] parentKeyMap = {"J2EEServer", "JMSResource", "JMSServiceChannel"};

	@Description("Closes the client and all its connections.")
	public void shutdown();
}
