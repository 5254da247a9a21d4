/*
 * Applies dynamic configuration changes that add or remove a destination entry in the JMS resource
 * configuration. On add, the name and export name are first checked against the destinations
 * already registered. When runtime changes are allowed, a destination manager is then built and
 * started. Only after that is the entry appended to the configuration list. On remove, a running
 * destination is torn down when allowed, and the entry always leaves the list. The root object is
 * created on demand and reset to null once it holds nothing.
 */
package jeus.jms.server.config.dynamic;

import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.DestinationFactory;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.JmsResourceType;

/**
 * The <device>DestinationAddRemoveHandler</device> class manages pending
 * things of newly added or removed destinations.
 */
public class DestinationAddRemoveHandler implements ListHandler<DestinationType> {

	private static final JeusLogger logger = JeusLogger.getLogger("jeus.config");

	public String getQuery() {
		return "destination";
	}

	public String getId() {
		return "name";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(Observable properties, String changeId, DestinationType config) {
		try {
			// A name or export name already in use logs and returns here, before defaults are
			// filled, so the configuration list stays unchanged.
			DestinationUtil.validateExistedDestination(config.getName(), config.getExportName());
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1006_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS1._1006_LEVEL, JeusMessage_JMS1._1006, e);
			return;
		}
		XmlUtils.fillDefault(config);
		// When clustered and not activated, only the configuration entry is recorded and no
		// manager is created.
		if (isActive()) {
			DestinationManager destinationManager;
			try {
				JeusDestination destination = DestinationFactory.createDestination(config);
				destinationManager = DestinationUtil.createDestinationManager(destination);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1006_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS1._1006_LEVEL, JeusMessage_JMS1._1006, e);
				// A failed creation returns before the list update, so configuration and runtime
				// stay consistent.
				return;
			}

			// Distribution starts only after the manager has been registered successfully.
			destinationManager.startDistribution();
		}

		// The root is null initially or after the last remove emptied it. A new JmsResourceType is
		// attached to the cluster or the server configuration, depending on clustering, so the
		// list read below exists.
		if (properties.getRootObject() == null) {
			JmsResourceType genericType = new JmsResourceType();
			properties.setRootObject(genericType);

			if (JMSConfig.isClusterEnabled())
				JMSConfig.getClusterType().setJmsResource(genericType);
			else
				JMSConfig.getServerType().setJmsResource(genericType);
		}

		List<DestinationType> destinations = (List<DestinationType>) Utils.read(properties.getRootObject(), getQuery());
		destinations.add(config);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(Observable properties, String changeId, DestinationType config) {
		if (isActive()) {
			try {
				DestinationUtil.removeDestination(changeId);
			} catch (InvalidDestinationException invalidDestination) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1007_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS1._1007_LEVEL, JeusMessage_JMS1._1007, invalidDestination);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1007_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS1._1007_LEVEL, JeusMessage_JMS1._1007, e);
				// Any other failure keeps the change pending with this cause.
				properties.getChange().setPendingCause("Removing destination " + changeId + " is pending. Some messages are remaining.");
				properties.getChange().setPending();
			}
		}
		// The configuration entry is removed in every case, including when the runtime removal is
		// pending or failed.
		List<DestinationType> destinations = (List<DestinationType>) Utils.read(properties.getRootObject(), getQuery());
		destinations.remove(config);

		JmsResourceType genericType = (JmsResourceType) properties.getRootObject();
		// Once neither destinations nor durable subscribers nor durable subscriptions remain, the
		// root is reset to null, and the next add builds a new one.
		if (genericType.getDestination().isEmpty() && genericType.getDurableSubscriber().isEmpty()
				&& genericType.getDurableSubscription().isEmpty()) {
			properties.setRootObject(null);
		}
	}

	/**
	 * Destinations are changed at runtime only when clustering is disabled or
	 * this JMS server is activated.
	 */
	private boolean isActive() {
		// For example, cluster enabled and resource not activated gives false.
		return !JMSConfig.isClusterEnabled() || JMSEngine.getJMSResource().isActivated();
	}
}
