package jeus.jms.server.mbean;

import javax.management.ObjectName;

import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.management.j2ee.J2EEResource;

/**
 * Base of the MBeans of a consumer: it holds the consumer's statistics.
 */
public abstract class JMSEndPointResource extends J2EEResource {
	protected final JMSEndpointStatsHolder stats;

	protected JMSEndPointResource(ObjectName parent, JMSEndpointStatsHolder stats) {
		super(parent);
		this.stats = stats;
	}

	public JMSEndpointStatsHolder getStatsHolder() {
		return stats;
	}
}
