package jeus.jms.common;

import javax.jms.JMSException;

import jeus.jms.common.comm.IntermediateMessageAssembler;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.SerialExecutor;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;

/**
 * An entry whose peer is reached over a transport. It keeps the assemblers of messages that
 * arrive in parts.
 */
public interface JMSRemoteEntry extends JMSEntry, MessageTransportListener {

	SerialExecutor getInternalSerialExecutor();

	String getRemoteAddress();

	String getUUID();

	MessageTransport getTransport();

	void setTransport(MessageTransport transport) throws Throwable;

	boolean isTransportUpdatable();

	boolean isTransportConnected();

	boolean isRecovered();

	void onFailedMessage(MessageContainer mc, JMSException e);

	IntermediateMessageAssembler getMessageAssembler(int partialID);

	void addMessageAssembler(int partialID, IntermediateMessageAssembler assembler);

	void removeMessageAssembler(int partialID);
}
