/*
 * Registers a client entry as a management bean beneath its service channel's bean. createMBean is
 * the only way in, because the constructor is private. It creates a statistics holder from the
 * bean name and the entry's remote address, then registers the resource with the parent's object
 * name and the parent key chain. Shutting the bean down closes all of the entry's connections.
 */
package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.mbean.stats.JMSClientStatsHolder;
import jeus.management.j2ee.J2EEResource;

/**
 * The MBean of a client entry, under its service channel's MBean; the parent of its connections'
 * MBeans.
 */
public class JMSClientResource extends J2EEResource implements JMSClientResourceMBean {
	private final JMSClientEntry entry;
	private final JMSClientStatsHolder stats;

	public static JMSClientResource createMBean(String name, JMSServiceChannelMo parent, JMSClientEntry entry)
			throws InstanceAlreadyExistsException {
		JMSClientResource resource = new JMSClientResource(parent, entry, new JMSClientStatsHolder(name, entry.getRemoteAddress()));
		// The parent key map lists the bean types above this one, which places it under the
		// service channel.
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	private JMSClientResource(JMSServiceChannelMo parent, JMSClientEntry entry, JMSClientStatsHolder stats) {
		super(parent.getObjectName());
		this.entry = entry;
		this.stats = stats;
	}

	public JMSClientStatsHolder getStatsHolder() {
		return stats;
	}

	public void shutdown() {
		entry.shutdownAll();
	}
}
