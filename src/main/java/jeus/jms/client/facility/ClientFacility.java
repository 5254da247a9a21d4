package jeus.jms.client.facility;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * A client-side object that has a counterpart in the broker: a connection, session, consumer or
 * producer. It is created on the broker, recovered, suspended and resumed around a reconnect,
 * started, stopped and closed with its container, and handles the packets sent to it.
 */
public interface ClientFacility {
	void createFacility() throws JMSException;

	/**
	 * @param recovered whether the broker still holds the facility after a reconnect
	 */
	void recoverFacility(boolean recovered) throws JMSException;

	void suspendFacility() throws JMSException;

	void resumeFacility() throws JMSException;

	void startFacility(boolean recover) throws JMSException;

	void stopFacility(boolean recover) throws JMSException;

	void waitFacility(boolean recover) throws JMSException;

	void closeFacility(boolean selfclose) throws JMSException;

	/**
	 * Whether this facility allows its entry to reconnect.
	 */
	boolean checkReconnect(boolean ready);

	void handleMessage(MessageContainer packet) throws JMSException;

	void handleException(MessageContainer packet, JMSException e);

	int getFacilityID();

	String getFacilityName();

	boolean isClosed();

	AdminMessage sendAdminMessage(AdminMessage message) throws JMSException;
}
