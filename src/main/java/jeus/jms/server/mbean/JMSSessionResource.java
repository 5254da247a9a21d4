package jeus.jms.server.mbean;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.JMSSession;
import jeus.jms.server.mbean.stats.JMSSessionStatsHolder;
import jeus.management.j2ee.J2EEResource;

/**
 * The MBean of a session, under its connection's MBean; the parent of its consumers' MBeans.
 */
public class JMSSessionResource extends J2EEResource implements JMSSessionResourceMBean {
	private final JMSSessionStatsHolder stats;

	public static JMSSessionResource createMBean(String name, JMSConnectionResource parent, JMSSession session)
			throws InstanceAlreadyExistsException {
		JMSSessionResource resource = new JMSSessionResource(parent, createStats(name));
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	/**
	 * The statistics of a session, with or without MBean.
	 */
	public static JMSSessionStatsHolder createStats(String name) {
		return new JMSSessionStatsHolder(name);
	}

	private JMSSessionResource(JMSConnectionResource parent, JMSSessionStatsHolder stats) {
		super(parent.getObjectName());
		this.stats = stats;
	}

	public JMSSessionStatsHolder getStatsHolder() {
		return stats;
	}
}
