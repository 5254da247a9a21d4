/*
 * Applies run-time additions and removals of JMS service configurations. Each change is made on
 * the service channel manager first, and the configuration list is updated afterwards.
 */
package jeus.jms.server.config.dynamic;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.comm.JMSServiceChannel;
import jeus.server.config.Observable;
import jeus.server.config.Utils;
import jeus.server.config.observer.ListHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;

public class JmsServiceConfigAddRemoveHandler implements ListHandler<JmsServiceConfigType> {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.config");

    public String getQuery() {
        return "serviceConfig";
    }

    public String getId() {
        return "name";
    }

    @Override
    public void add(Observable observable, String id, JmsServiceConfigType target) {
        XMLUtils.fillDefault(target);
        JMSServiceChannel serviceChannel;
        try {
            // A failed add or init returns here, and the configuration is not recorded.
            serviceChannel = JMSEngine.getJMSServiceChannelManager().addJMSServiceChannel(target);
        } catch (JMSException e) {
            if (logger.isLoggable(JeusMessage_JMS5._5067_LEVEL))
                logger.log(JeusMessage_JMS5._5067_LEVEL, JeusMessage_JMS5._5067, e);
            return;
        }

        try {
            serviceChannel.start();
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_JMS5._5068_LEVEL))
                logger.log(JeusMessage_JMS5._5068_LEVEL, JeusMessage_JMS5._5068, e);
            // Removal goes by the handler id, which is the name attribute and the manager's key,
            // so the channel that failed to start is unregistered and shut down.
            JMSEngine.getJMSServiceChannelManager().removeJMSServiceChannel(id);
            return;
        }

        final List<JmsServiceConfigType> serviceConfigs = (List<JmsServiceConfigType>)Utils.read(observable.getRootObject(), getQuery());
        serviceConfigs.add(target);
    }

    @Override
    public void remove(Observable observable, String id, JmsServiceConfigType target) {
        // An unknown id is a no-op in the manager, so the configuration entry is still removed.
        JMSEngine.getJMSServiceChannelManager().removeJMSServiceChannel(id);

        final List<JmsServiceConfigType> serviceConfigs = (List<JmsServiceConfigType>)Utils.read(observable.getRootObject(), getQuery());
        serviceConfigs.remove(target);
    }
}
