/*
 * Adds or removes durable subscriber entries in the JMS resource configuration list. No runtime
 * subscription is created or removed here, and each add and remove marks the change pending. On
 * remove, a pending cause is recorded when the subscription still holds messages.
 */
package jeus.jms.server.config.dynamic;

import java.util.List;

import jeus.jms.server.manager.SubscriptionUtil;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.XmlUtils;
import jeus.xml.binding.jeusDD.DurableSubscriberType;
import jeus.xml.binding.jeusDD.JmsResourceType;

/**
 * The <device>DurableSubscriberAddRemoveHandler</device> class manages pending
 * things of newly added or removed durable subscribers.
 */
public class DurableSubscriberAddRemoveHandler implements ListHandler<DurableSubscriberType> {

	public String getQuery() {
		return "durableSubscriber";
	}

	public String getId() {
		return "name";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(Observable properties, String changeId, DurableSubscriberType config) {
		XmlUtils.fillDefault(config);
		List<DurableSubscriberType> destinations = (List<DurableSubscriberType>) Utils.read(properties.getRootObject(), getQuery());
		destinations.add(config);
		// Marked pending unconditionally, so only the configuration list changes at this point.
		properties.getChange().setPending();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(Observable properties, String changeId, DurableSubscriberType config) {
		List<DurableSubscriberType> destinations = (List<DurableSubscriberType>) Utils.read(properties.getRootObject(), getQuery());
		destinations.remove(config);

		JmsResourceType genericType = (JmsResourceType) properties.getRootObject();
		// The root is reset only when both the destination list and the durable subscriber list
		// are empty.
		if (genericType.getDestination().isEmpty() && genericType.getDurableSubscriber().isEmpty()) {
			properties.setRootObject(null);
		}

		// The subscription is looked up by client id and name. The cause text is set only when
		// messages remain, while setPending below runs either way.
		if (SubscriptionUtil.getDurableSubscriptionManager(config.getClientId(), config.getName()).hasRemainingMessages()) {
			properties.getChange().setPendingCause("Removing durable subscriber " + changeId + " is pending. Some messages are remaining.");
		}
		properties.getChange().setPending();
	}
}
