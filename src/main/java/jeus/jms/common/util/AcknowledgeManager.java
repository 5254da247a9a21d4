package jeus.jms.common.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

import jeus.jms.client.facility.consumer.ClientMessageQueue;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Keeps the messages a consumer has handed to the application and not yet acknowledged, and tells
 * the broker what became of them through events of the consumer (source): 50/66 acknowledge,
 * 51/67 recover (deliver again). With AUTO and DUPS_OK acknowledge a message is acknowledged as
 * soon as it is consumed; with CLIENT acknowledge and in transactions the consumed messages wait
 * for acknowledge (commit) or recoverRemote (recover, rollback).
 */
public class AcknowledgeManager {
	protected static final JeusLogger logger = LogUtils.getLogger(AcknowledgeManager.class);

	protected final int sessionID;
	protected final ClientMessageQueue source;
	private final LinkedList<ClientMessage> consumed = new LinkedList<ClientMessage>();

	public AcknowledgeManager(int sessionID, ClientMessageQueue source) {
		this.sessionID = sessionID;
		this.source = source;
	}

	/**
	 * The message is about to be handed to the application.
	 */
	public void messageConsuming(int ackmode, ClientMessage message) {
		synchronized (consumed) {
			consumed.add(message);
		}
	}

	/**
	 * The message is about to be handed to the listener.
	 */
	public void onMessage(MessageListener listener, ClientMessage message) {
	}

	public void messageConsumed(int ackmode, ClientMessage message) throws JMSException {
		if (ackmode == Session.AUTO_ACKNOWLEDGE || ackmode == Session.DUPS_OK_ACKNOWLEDGE) {
			removeConsumed(message);
			send(source.createMessageEvent((byte) 50, message));
		}
	}

	/**
	 * The listener threw: with AUTO and DUPS_OK acknowledge the message is delivered again,
	 * otherwise it waits for recover like the other consumed messages.
	 */
	public void handleRuntimeException(int ackmode, RuntimeException re, ClientMessage message) throws JMSException {
		if (ackmode == Session.AUTO_ACKNOWLEDGE || ackmode == Session.DUPS_OK_ACKNOWLEDGE) {
			removeConsumed(message);
			send(source.createMessageEvent((byte) 51, message));
		}
	}

	/**
	 * Acknowledges every consumed message, as part of the transaction when transacted is set.
	 * Returns true when there was nothing to acknowledge.
	 */
	public boolean acknowledge(boolean transacted) throws JMSException {
		List<ClientMessage> messages = takeConsumed();
		if (messages.isEmpty())
			return true;
		MessageHandleEvent event = source.createMessageEvent((byte) 66, messages);
		event.setBooleanFlag(transacted);
		send(event);
		return false;
	}

	/**
	 * Has the broker deliver every consumed message again.
	 */
	public void recoverRemote() throws JMSException {
		List<ClientMessage> messages = takeConsumed();
		if (!messages.isEmpty())
			send(source.createMessageEvent((byte) 67, messages));
	}

	public void clearConsumed(boolean processFinished) {
		synchronized (consumed) {
			consumed.clear();
		}
	}

	public boolean isEmpty() {
		synchronized (consumed) {
			return consumed.isEmpty();
		}
	}

	public void removeConsumed(ClientMessage message) {
		synchronized (consumed) {
			consumed.remove(message);
		}
	}

	private List<ClientMessage> takeConsumed() {
		synchronized (consumed) {
			List<ClientMessage> messages = new ArrayList<ClientMessage>(consumed);
			consumed.clear();
			return messages;
		}
	}

	private void send(MessageHandleEvent event) throws JMSException {
		event.setSessionID(sessionID);
		source.sendNotifyMessage(event);
	}

	@Override
	public String toString() {
		return "AcknowledgeManager[" + sessionID + ":" + source + "]";
	}
}
