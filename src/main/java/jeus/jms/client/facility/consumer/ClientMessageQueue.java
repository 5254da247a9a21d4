package jeus.jms.client.facility.consumer;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.client.util.ClientMessageSerialExecutable;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * The local queue of a consumer: the messages the broker delivered to it that wait to be
 * received or handed to a listener. It also tells the broker how to deliver: op 33 turns pushing
 * to a listener on or off (boolean flag), ops 34 and 35 suspend and resume the delivery to this consumer. The
 * acknowledge manager sends its events through it.
 */
public abstract class ClientMessageQueue extends ClientMessageSerialExecutable {
	public abstract MessageHandleEvent createMessageEvent(byte opcode, ClientMessage message);

	public abstract MessageHandleEvent createMessageEvent(byte opcode, List works);

	public abstract AdminMessage createAdminMessage(byte opcode);

	/**
	 * Addresses a message to this consumer on the broker.
	 */
	protected abstract void setFacilityTarget(AdminMessage message);

	public abstract void sendNotifyMessage(MessageContainer packet) throws JMSException;

	public abstract JMSSyncRequest sendSyncRequest(MessageContainer packet) throws JMSException;

	public abstract void cancelSyncRequest(JMSSyncRequest request);

	public abstract boolean isClosed();

	public abstract JeusLogger getLogger();

	public void sendSuspendMessage() throws JMSException {
		sendSuspendMessage(false);
	}

	public void sendSuspendMessage(boolean direct) throws JMSException {
		AdminMessage suspend = createAdminMessage((byte) 34);
		suspend.setDirect(direct);
		sendNotifyMessage(suspend);
	}

	public void sendResumeMessage(boolean direct) throws JMSException {
		AdminMessage resume = createAdminMessage((byte) 35);
		resume.setDirect(direct);
		sendNotifyMessage(resume);
	}

	/**
	 * Asks the broker to push messages to this consumer as they come (async) or only on a receive
	 * request.
	 */
	public void setAsyncDelivery(boolean async, boolean direct) throws JMSException {
		AdminMessage request = createAdminMessage((byte) 33);
		request.setBooleanFlag(async);
		request.setDirect(direct);
		sendNotifyMessage(request);
	}

	/**
	 * Stops the local delivery and waits for the running one. Messages still queued are dropped:
	 * the broker gives the unacknowledged messages of a closed consumer to others.
	 */
	public void shutdownExecutor() {
		suspend();
		waitForExecutingCompleted();
		clearMessages();
	}

	@Override
	public void exceptionOccurred(ClientMessage message, JMSException e) {
		JeusLogger logger = getLogger();
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2339_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2339_LEVEL, JeusMessage_JMS2._2339, message, e);
	}

	/**
	 * The message is not delivered; the broker gives it again once it is left unacknowledged.
	 */
	@Override
	public void executionFailed(ClientMessage message, Throwable t) {
		JeusLogger logger = getLogger();
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2340_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2340_LEVEL, JeusMessage_JMS2._2340, message, t);
	}
}
