package jeus.jms.client.facility.consumer;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.util.AcknowledgeManager;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * Base of the message consumers of a session. A receive asks for one message with a receive
 * request (op 32, its boolean flag set for no wait, its long flag the wait time) and waits for the
 * message to come as the reply; with a listener the messages are queued here and handed to the
 * session's delivery.
 */
public abstract class AbstractConsumer extends ClientMessageQueue implements MessageConsumerFacility {
	protected final JeusSession session;
	protected final String selector;
	protected final boolean noLocal;
	protected int consumerID;
	protected String consumerName;
	protected volatile MessageListener listener;
	protected AcknowledgeManager ackManager;
	protected final ClientFacilityStatus status;
	protected List<JMSSyncRequest> requests;

	/**
	 * initialize is left to the subclass constructor, which may need its own fields first.
	 */
	protected AbstractConsumer(Session session, String selector, boolean noLocal) {
		this.session = (JeusSession) session;
		// an empty selector selects everything, like none
		this.selector = (selector != null && selector.trim().length() == 0) ? null : selector;
		this.noLocal = noLocal;
		this.status = ((JeusConnection) this.session.getConnection()).createClientFacilityStatus();
	}

	protected void initialize() {
		ackManager = new AcknowledgeManager(session.getFacilityID(), this);
		requests = new LinkedList<JMSSyncRequest>();
		status.setInitiated();
	}

	public String getMessageSelector() throws JMSException {
		checkClosed();
		return selector;
	}

	public MessageListener getMessageListener() throws JMSException {
		checkClosed();
		return listener;
	}

	/**
	 * Messages already queued go to the new listener once the session is started.
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		checkClosed();
		this.listener = listener;
		if (listener != null && session.isStarted())
			session.execute(this);
	}

	public Message receive(long timeout) throws JMSException {
		return receiveMessage(timeout);
	}

	protected abstract Message receiveMessage(long timeout) throws JMSException;

	/**
	 * How long a receive that does not wait gives the broker to answer; the broker answers only
	 * when it has a message.
	 */
	private static final long NO_WAIT_REPLY_TIME = 1000L;

	/**
	 * Waits for one message; 0 waits without limit, a negative timeout takes only what the broker
	 * has at once. Returns null when no message came or the consumer was closed meanwhile.
	 */
	public ClientMessage acquireMessage(long timeout) throws JMSException {
		AdminMessage request = new SyncMessageRequestMessage(Math.max(timeout, 0L));
		setFacilityTarget(request);
		request.setBooleanFlag(timeout < 0);

		JMSSyncRequest sync = sendSyncRequest(request);
		MessageContainer result = sync.waitResult(timeout < 0 ? NO_WAIT_REPLY_TIME : timeout);
		if (result == null) {
			cancelSyncRequest(sync);
			return null;
		}
		if (result.isAdminMessage()) {
			JMSException e = ((AdminMessage) result).getException();
			if (e != null)
				throw e;
			return null;
		}
		return (ClientMessage) result;
	}

	/**
	 * Ends the receives that wait, which then return null.
	 */
	protected void cancelRequests() {
		JMSSyncRequest[] pending = requests.toArray(new JMSSyncRequest[requests.size()]);
		requests.clear();
		for (JMSSyncRequest request : pending) {
			cancelSyncRequest(request);
			request.messageArrived(null);
		}
	}

	/**
	 * This binds the session and ackManager, so acknowledgment of the message goes through this
	 * consumer's ackManager.
	 */
	protected void prepareMessage(ClientMessage message) {
		message.prepareMessage();
		message.setExecutionSession(session);
		message.setExecutionContext(ackManager);
	}

	public MessageHandleEvent createMessageEvent(byte consumerOP, ClientMessage message) {
		MessageHandleEvent packet = MessageUtil.createEventMessage(consumerOP, message);
		setFacilityTarget(packet);
		return packet;
	}

	public MessageHandleEvent createMessageEvent(byte consumerOP, List clientMessages) {
		MessageHandleEvent packet = MessageUtil.createEventMessage(consumerOP, clientMessages);
		setFacilityTarget(packet);
		return packet;
	}

	public AdminMessage createAdminMessage(byte consumerOP) {
		AdminMessage message = MessageUtil.createAdminMessage(consumerOP);
		setFacilityTarget(message);
		return message;
	}

	/**
	 * Every message built by the create methods carries target 31 and this consumer's ID.
	 */
	protected void setFacilityTarget(AdminMessage message) {
		message.setTargetID(MetaHeader.CONSUMER);
		message.setConsumerID(consumerID);
	}

	public void close() throws JMSException {
		closeFacility(true);
	}

	public boolean isClosed() {
		return status.isClosed();
	}

	protected void checkClosed() throws JMSException {
		if (status.isClosed())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4271, 1);
	}
}
