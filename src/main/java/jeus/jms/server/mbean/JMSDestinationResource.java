/*
 * Adapts one destination's manager to its MBean: attributes, suspend, resume and import pass
 * straight to the DestinationManager, while the statistics live in a holder owned here. getstats
 * brings the remaining-message counter up to the manager's count before taking a value snapshot.
 */
package jeus.jms.server.mbean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
		// The holder is built from the destination itself and given its counters once, at
		// construction; getstats later reads the remaining-message counter from it.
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

	/**
	 * The remaining messages are counted as the snapshot is taken.
	 */
	public synchronized JMSDestinationStats getstats() {
		manager.refresh();
		// Delta between the manager's count and the counter: manager 10 and counter 7 give 3, an
		// increase by 3; manager 5 and counter 7 give -2, a decrease by 2; equal values give a
		// decrease by 0. Synchronization keeps two callers from applying the same delta twice.
		long remaining = manager.getRemainingMessages() - stats.getRemainingMessageCount().getCurrent();
		if (remaining > 0)
			stats.getRemainingMessageCount().increase(remaining);
		else
			stats.getRemainingMessageCount().decrease(-remaining);
		return stats.toValueObject();
	}

	public GlobalOrderInfo[] getGlobalOrderInfo() {
		List<GlobalOrderInfo> infos = new ArrayList<GlobalOrderInfo>();
		// One entry per key in the stacked-state map, in its iteration order; an empty map gives
		// an empty array.
		for (Map.Entry<String, Boolean> state : manager.getGlobalOrderContainer().getStackedStates().entrySet())
			infos.add(new GlobalOrderInfo(state.getKey(), state.getValue()));
		return infos.toArray(new GlobalOrderInfo[0]);
	}

	public MessageGroupInfo[] getMessageGroupInfo() {
		// The destination's configured message-group expiration time goes along with the request,
		// and the returned list is copied to an array.
		return manager.getMessageGroupContainer().getMessageGroupInfo(manager.getDestination().getMessageGroupExpirationTime())
				.toArray(new MessageGroupInfo[0]);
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
