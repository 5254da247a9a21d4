/*
 * Keeps the engine's connection factory resources keyed by name, in insertion order. Each entry
 * pairs an MBean with a JNDI binding. addConnectionFactory creates the MBean, binds it, and
 * records it only after both succeed. Removal unbinds and then destroys the MBean. Every public
 * method that touches the map synchronizes on the class.
 */
package jeus.jms.server.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.mbean.JMSConnectionFactoryResource;
import jeus.jms.server.mbean.JMSResource;
import jeus.util.XmlUtils;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.ConnectionFactoryTypeType;
import jeus.xml.binding.jeusDD.ObjectFactory;

/**
 * The connection factories of the engine by name: each one is an MBean and is bound in JNDI
 * under its export name.
 */
public final class ConnectionFactoryUtil {
    private static final JeusLogger logger = LogUtils.getLogger(ConnectionFactoryUtil.class);

    /**
     * Guarded by the class lock. It holds only factories whose MBean creation and JNDI binding
     * both succeeded.
     */
    private static final Map<String, JMSConnectionFactoryResource> resources = new LinkedHashMap<String, JMSConnectionFactoryResource>();

    private ConnectionFactoryUtil() {
    }

    /**
     * Builds the configuration of a factory. The type is one of nonxa, queue, topic, xa, xaqueue
     * and xatopic; any other throws IllegalArgumentException. Without an export name the factory
     * is bound under its name.
     */
    public static ConnectionFactoryType createFactoryType(String type, String name, String exportName, String clientID)
            throws JMSException {
        ConnectionFactoryType factoryType = new ObjectFactory().createConnectionFactoryType();
        factoryType.setType(ConnectionFactoryTypeType.fromValue(type));
        factoryType.setName(name);
        factoryType.setExportName(exportName == null ? name : exportName);
        if (clientID != null) {
            factoryType.setClientId(clientID);
        }
        XmlUtils.fillDefault(factoryType);
        return factoryType;
    }

    public static synchronized JMSConnectionFactoryResource addConnectionFactory(ConnectionFactoryType config, JMSResource parent)
            throws JMSException {
        String name = config.getName();
        // A duplicate name is rejected before any MBean is created. An
        // InstanceAlreadyExistsException from MBean creation is reported with the same
        // duplicate-name error.
        if (resources.containsKey(name)) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4251, name);
        }
        JMSConnectionFactoryResource resource;
        try {
            resource = JMSConnectionFactoryResource.createMBean(config, parent);
        } catch (InstanceAlreadyExistsException e) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4251, name);
        }
        try {
            // rebind replaces anything already bound under the export name instead of failing.
            new InitialContext().rebind(resource.getExportName(), resource.getFactory());
        } catch (NamingException e) {
            // On a naming failure the new MBean is destroyed and the factory is not recorded, so
            // nothing is left half-registered.
            resource.destroyMBean();
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4252, name, e);
        }
        // Recorded last, so the map never names a factory that failed to bind.
        resources.put(name, resource);
        return resource;
    }

    public static synchronized void removeConnectionFactory(String name) throws JMSException {
        // The entry leaves the map before unbinding. An unknown name throws, and a known name is
        // dropped even if the unbind then fails.
        JMSConnectionFactoryResource resource = resources.remove(name);
        if (resource == null) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4253, name);
        }
        remove(resource);
    }

    /**
     * Removes every factory when the engine stops.
     */
    public static synchronized void removeConnectionFactories() {
        // Resources are removed in insertion order. Because remove only logs unbind failures, one
        // failure does not stop the rest.
        for (JMSConnectionFactoryResource resource : resources.values()) {
            remove(resource);
        }
        resources.clear();
    }

    public static synchronized Collection<JMSConnectionFactoryResource> getResources() {
        // Returns a copy, so callers can iterate without the lock and cannot change the registry.
        return new ArrayList<JMSConnectionFactoryResource>(resources.values());
    }

    private static void remove(JMSConnectionFactoryResource resource) {
        try {
            // An unbind failure is only logged, and the MBean is destroyed either way.
            new InitialContext().unbind(resource.getExportName());
        } catch (NamingException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6310_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS5._6310_LEVEL, JeusMessage_JMS5._6310, resource.getFactoryName(), e);
        }
        resource.destroyMBean();
    }
}
