package jeus.jms.common.util;

import java.io.Serializable;
import java.util.List;

import jeus.jms.server.message.ServerMessage;

/**
 * Collects messages of a destination for export. It travels back to the admin console, so it is
 * serializable.
 */
public interface JMSMessageExporter extends Serializable {

	void exportMessages(List<ServerMessage> messages) throws Exception;
}
