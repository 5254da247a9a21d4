package jeus.jms.server.util;

import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.server.message.ServerMessage;

/**
 * A serial queue of server messages, processed one at a time (a destination's distributor).
 */
public abstract class ServerMessageSerialExecutable extends MessageSerialExecutable<ServerMessage> {
}
