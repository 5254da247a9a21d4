package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.JMSConnection;
import jeus.jms.server.mbean.stats.JMSConnectionStatsHolder;
import jeus.management.j2ee.J2EEResource;

/**
 * The MBean of a connection, under its client's MBean; the parent of its sessions' MBeans.
 */
public class JMSConnectionResource extends J2EEResource implements JMSConnectionResourceMBean {
	private final JMSConnectionStatsHolder stats;

	public static JMSConnectionResource createMBean(String name, JMSClientResource parent, JMSConnection connection)
			throws InstanceAlreadyExistsException {
		JMSConnectionResource resource = new JMSConnectionResource(parent, createStats(name));
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	/**
	 * The statistics of a connection, with or without MBean.
	 */
	public static JMSConnectionStatsHolder createStats(String name) {
		return new JMSConnectionStatsHolder(name);
	}

	private JMSConnectionResource(JMSClientResource parent, JMSConnectionStatsHolder stats) {
		super(parent.getObjectName());
		this.stats = stats;
	}

	public JMSConnectionStatsHolder getStatsHolder() {
		return stats;
	}
}
