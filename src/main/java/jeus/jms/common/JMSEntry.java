package jeus.jms.common;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

/**
 * One end of a JMS conversation: a client entry on the broker, a server entry on the client, or a
 * multicast or cluster peer. Messages are sent through it and it tells the protocol version of
 * its peer.
 */
public interface JMSEntry {

	long getId();

	String getName();

	short getBrokerID();

	boolean isRemote();

	void sendData(MessageContainer mc) throws JMSException;

	void sendDataDirectly(MessageContainer mc) throws JMSException;

	int getPacketVersion();

	int getPacketVersion(long timeout);

	boolean isLessVersion(int major, int minor);

	boolean isUpperVersion(int major, int minor);

	boolean isValidRequest(MessageContainer mc);

	void replyAndFireException(MessageContainer mc, MessageContainer reply, JMSException ex);
}
