package jeus.jms.server.mbean;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSMessageImporter;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.mbean.stats.JMSDestinationStats;
import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.management.j2ee.J2EEResource;

/**
 * Base of the MBeans of the destinations, under the JMS resource. It holds the destination's
 * statistics, made with all their counts.
 */
public abstract class JMSDestinationResource extends J2EEResource implements JMSDestinationResourceMBean {
	protected final DestinationManager manager;
	private final JMSDestinationStatsHolder stats;

	protected JMSDestinationResource(JMSResource parent, DestinationManager manager) {
		super(parent.getObjectName());
		this.manager = manager;
		this.stats = new JMSDestinationStatsHolder(manager.getDestination());
		stats.createMessageCount();
		stats.createExpiredMessageCount();
		stats.createPendingMessageCount();
		stats.createDeliveredMessageCount();
	}

	public JMSDestinationStatsHolder getinitialStats() {
		return stats;
	}

	public String getName() {
		return manager.getDestinationName();
	}

	public String getExportName() {
		return manager.getDestination().getExportName();
	}

	public String getDeadLetterDestinationName() {
		return manager.getDestination().getDeadLetterDestinationName();
	}

	public boolean isQueue() {
		return manager.isQueue();
	}

	public JMSDestinationStats getstats() {
		manager.refresh();
		return stats.toValueObject();
	}

	public boolean isProductionSuspended() {
		return manager.isProductionSuspended();
	}

	public boolean isConsumptionSuspended() {
		return manager.isConsumptionSuspended();
	}

	public void suspendProduction() throws JMSException {
		manager.suspendProduction();
	}

	public void resumeProduction() throws JMSException {
		manager.resumeProduction();
	}

	public void suspendConsumption() throws JMSException {
		manager.suspendConsumption();
	}

	public void resumeConsumption() throws JMSException {
		manager.resumeConsumption();
	}

	public int importMessage(JMSMessageImporter importer, boolean overwrite) throws JMSException {
		return manager.importMessage(importer, overwrite);
	}
}
