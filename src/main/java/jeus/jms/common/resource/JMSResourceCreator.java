/*
 * Base for resource creators that need the JMS resource MBean. Inside a server it is taken
 * directly from JMSEngine. Elsewhere a JMX connection is fetched for this creator's host info and
 * the current security subject, the JMSResource MBean is queried, and a proxy for it is returned.
 * Failures are converted to EnvironmentException with the cause kept.
 */
package jeus.jms.common.resource;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.container.namingenv.EnvironmentException;
import jeus.container.namingenv.ResourceCreator;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.mbean.JMSResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.management.enterprise.agent.MBeanServerConnectionClientManager2;
import jeus.security.base.SecurityCommonService;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

public abstract class JMSResourceCreator extends ResourceCreator {
    protected static final JeusLogger logger = JeusLogger.getLogger(JMSResourceCreator.class);

    protected JMSResourceMBean getJMSResource() throws IOException {
        if (JeusEnvironment.isServerContext()) {
            return JMSEngine.getJMSResource();
        } else {
            MBeanServerConnection mbsc =
                    MBeanServerConnectionClientManager2.getInstance().get(getHostInfo(), SecurityCommonService.getCurrentSubject());
            ObjectName jmsResource = JMXUtility.queryJMSResource(mbsc, null, null, "JMSResource", null);
            return ClientSideJMXUtility.getProxy(mbsc, jmsResource, JMSResourceMBean.class, false);
        }
    }

    protected static EnvironmentException toEnvironmentException(Exception e) {
        // The message is the cause's toString, which includes its class name, and initCause keeps
        // the original exception and its stack.
        EnvironmentException ee = new EnvironmentException(e.toString());
        ee.initCause(e);
        return ee;
    }
}
