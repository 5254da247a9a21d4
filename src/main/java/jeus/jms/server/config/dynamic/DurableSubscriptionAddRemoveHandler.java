/*
 * Applies run-time additions and removals of durable subscriptions to the live engine and to the
 * JMS resource configuration tree. Each change is applied to the engine first, and only while
 * isActive holds; the configuration list changes only if that step succeeds. Adding creates the
 * JmsResourceType root on demand and attaches it to the cluster or server configuration. Removing
 * drops the root again once it holds no destinations and no durable subscriptions.
 */
package jeus.jms.server.config.dynamic;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.JmsResourceType;

public class DurableSubscriptionAddRemoveHandler implements ListHandler<DurableSubscriptionType> {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.config");

    public String getQuery() {
        return "durableSubscription";
    }

    public String getId() {
        return "name";
    }

    @Override
    public void add(Observable observable, String id, DurableSubscriptionType target) {
        // Defaults are filled in before the engine reads the entry.
        XMLUtils.fillDefault(target);

        // When clustered and the resource is not activated, the engine is skipped and the entry is
        // only recorded in the configuration.
        if (isActive()) {
            try {
                SubscriptionUtil.addDurableSubscription(target);
            }catch (JMSException e) {
                if (logger.isLoggable(JeusMessage_JMS5._5069_LEVEL))
                    logger.log(JeusMessage_JMS5._5069_LEVEL, JeusMessage_JMS5._5069, e);
                // The configuration list is left unchanged when the engine rejects the
                // subscription.
                return;
            }
        }

        // The root is attached to the cluster configuration when clustering is on, otherwise to
        // the server configuration, so later reads find it.
        if (observable.getRootObject() == null) {
            JmsResourceType jmsResourceType = new JmsResourceType();
            observable.setRootObject(jmsResourceType);

            if (JMSConfig.isClusterEnabled()) {
                JMSConfig.getClusterType().setJmsResource(jmsResourceType);
            } else {
                JMSConfig.getServerType().setJmsResource(jmsResourceType);
            }
        }

        final List<DurableSubscriptionType> durableTypes = (List<DurableSubscriptionType>)Utils.read(observable.getRootObject(), getQuery());
        durableTypes.add(target);
    }

    @Override
    public void remove(Observable observable, String id, DurableSubscriptionType target) {
        SubscriptionIdentity identity = new SubscriptionIdentity(target.getClientId(), target.getName());
        if (isActive()) {
            // Returns no manager for an unknown identity. The NullPointerException from getId is
            // caught below and handled like a failed removal.
            final TopicDurableSubscriptionManager durableManager = SubscriptionUtil.getDurableSubscriptionManager(identity);
            try {
                SubscriptionUtil.removeDurableSubscription(durableManager.getId(), true);
            }catch (JMSException | NullPointerException e) {
                if (logger.isLoggable(JeusMessage_JMS5._5070_LEVEL))
                    logger.log(JeusMessage_JMS5._5070_LEVEL, JeusMessage_JMS5._5070, e);
                // A failed removal marks the change pending with this cause and leaves the
                // configuration entry in place.
                observable.getChange().setPendingCause(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._9002, id));
                observable.getChange().setPending();
                return;
            }
        }

        final List<DurableSubscriptionType> durableTypes = (List<DurableSubscriptionType>)Utils.read(observable.getRootObject(), getQuery());
        durableTypes.remove(target);

        JmsResourceType jmsResourceType = (JmsResourceType)observable.getRootObject();
        // Clearing the root only when both lists are empty keeps destinations that still use it.
        if (jmsResourceType.getDestination().isEmpty() && jmsResourceType.getDurableSubscription().isEmpty())
            observable.setRootObject(null);
    }

    private boolean isActive() {
        // A non-clustered server is always active.
        return !JMSConfig.isClusterEnabled() || JMSEngine.getJMSResource().isActivated();
    }
}
