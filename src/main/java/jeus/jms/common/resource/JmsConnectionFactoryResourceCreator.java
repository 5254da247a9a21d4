/*
 * Registers a JMS connection factory from a JmsConnectionFactoryInfo. The interface name and
 * transactional flag pick a factory type string, and then the JMS resource MBean adds the factory.
 * removeResource deletes it under the same colon-to-underscore name.
 */
package jeus.jms.common.resource;

import java.io.IOException;

import javax.jms.JMSException;
import javax.naming.NamingException;

import jeus.container.namingenv.EnvironmentException;
import jeus.container.namingenv.JmsConnectionFactoryInfo;
import jeus.container.namingenv.ResourceInfo;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.mbean.JMSResourceMBean;

/**
 * JMS Connection Factory Creator
 */
public class JmsConnectionFactoryResourceCreator extends JMSResourceCreator {

    public JmsConnectionFactoryResourceCreator() {
    }

	public void createResource(String name, ResourceInfo info) throws EnvironmentException {
        String type;

        try {
            // Every failure in this block, including a wrong info type, is caught below and thrown
            // on as an EnvironmentException.
            if (!(info instanceof JmsConnectionFactoryInfo)) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1001, info);
            }

            String interfaceName = ((JmsConnectionFactoryInfo) info).getInterfaceName();
            boolean isXA = ((JmsConnectionFactoryInfo) info).isTransactional();
            // Six types result. For example, javax.jms.TopicConnectionFactory with isTransactional
            // true gives "xatopic", and javax.jms.ConnectionFactory with it false gives "nonxa".
            if (interfaceName.equals("javax.jms.QueueConnectionFactory")) {
                if(isXA) {
                    type = "xaqueue";
                } else {
                    type = "queue";
                }
            } else if (interfaceName.equals("javax.jms.TopicConnectionFactory")) {
                if(isXA) {
                    type = "xatopic";
                } else {
                    type = "topic";
                }
            } else if (interfaceName.equals("javax.jms.ConnectionFactory")) {
                if(isXA) {
                    type = "xa";
                } else {
                    type = "nonxa";
                }
            } else {
                // Any other interface name fails the call with no factory added.
                throw new NamingException("invalid class name of ConnectionFactory");
            }

            // The MBean is fetched only after the type is resolved, so an unsupported interface
            // name fails without contacting it.
            JMSResourceMBean jmsProxy = getJMSResource();
            // The first name has each ':' replaced by '_' and the raw name follows it, so "jms:cf"
            // is added as "jms_cf". The max thread count and client ID come from the info.
            jmsProxy.addConnectionFactory(type, name.replace(':', '_'), name,
                    ((JmsConnectionFactoryInfo)info).getMaxThread(), ((JmsConnectionFactoryInfo)info).getClientID());
        } catch (NamingException ne) {
            throw toEnvironmentException(ne);
        } catch (JMSException je) {
            throw toEnvironmentException(je);
        } catch (IOException e) {
            throw toEnvironmentException(e);
        }
    }

    /**
     * Errors reported as JMSException or IOException are discarded, so this method returns
     * normally whether or not removal happened.
     */
    public void removeResource(String name) {
        try {
            JMSResourceMBean jmsProxy = getJMSResource();
            // Removal uses the same replacement as createResource, so the two must stay in step.
            jmsProxy.removeConnectionFactory(name.replace(':', '_'));
        } catch (JMSException je) {
        } catch (IOException e) {
        }
    }
}
