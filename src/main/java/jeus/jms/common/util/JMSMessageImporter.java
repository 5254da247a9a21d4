package jeus.jms.common.util;

import java.io.Serializable;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.message.ServerMessage;

/**
 * Carries exported messages from the admin console to a destination and turns them into server
 * messages of that destination.
 */
public interface JMSMessageImporter extends Serializable {

	List<ServerMessage> importMessages(DestinationManager manager, boolean overwrite) throws JMSException;
}
