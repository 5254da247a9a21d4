package jeus.jms.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

/**
 * Registry of the requests waiting for replies, by observer ID.
 */
public class JMSRequestManager {
	private final Map<Integer, JMSRequest> observers = new ConcurrentHashMap<Integer, JMSRequest>();
	private final AtomicInteger sequence = new AtomicInteger();

	/**
	 * Registers the request, giving it an observer ID first if it has none. IDs are positive.
	 */
	public void registerObserver(JMSRequest request) {
		if (request.getObserverID() < 0)
			request.setObserverID(sequence.incrementAndGet() & 0x7fffffff);
		observers.put(request.getObserverID(), request);
	}

	public JMSRequest removeObserver(int id) {
		return observers.remove(id);
	}

	public boolean isValidRequest(int id) {
		return observers.containsKey(id);
	}

	public boolean isEmpty() {
		return observers.isEmpty();
	}

	/**
	 * Forgets the request; its reply, if one comes, is treated as missing.
	 */
	public void cancelObserver(int id) {
		observers.remove(id);
	}

	public void cancelObserverByException(int id, JMSException ex) {
		JMSRequest request = observers.remove(id);
		if (request != null)
			request.messageFailed(request.getRequest(), ex);
	}

	public void cancelObserversByException(JMSException ex) {
		for (Integer id : new ArrayList<Integer>(observers.keySet()))
			cancelObserverByException(id, ex);
	}

	/**
	 * The requests already written that still wait for a reply, to be sent again after a
	 * reconnect.
	 */
	public List<MessageContainer> getSentMessages() {
		List<MessageContainer> sent = new ArrayList<MessageContainer>();
		for (JMSRequest request : observers.values()) {
			if (request.getRequest().isSent())
				sent.add(request.getRequest());
		}
		return sent;
	}

	/**
	 * The transport failed while reconnecting: the requests sent directly on that transport, such
	 * as the reconnect's own handshake, fail at once instead of waiting out their time.
	 */
	public void onExceptionWhileReconnecting(Exception exception) {
		JMSException ex = JMSExceptionFactory.createJMSException(exception);
		for (Map.Entry<Integer, JMSRequest> e : observers.entrySet()) {
			if (e.getValue().getRequest().isDirect())
				cancelObserverByException(e.getKey(), ex);
		}
	}
}
