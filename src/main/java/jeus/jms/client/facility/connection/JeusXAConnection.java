/*
 * Adds XA sessions to a plain connection and looks up the calling thread's global transaction in
 * the process-wide transaction manager. Each create method first checks that the session kind fits
 * the connection, then builds the session through one shared helper. That helper registers the
 * session facility and then calls fixClientID.
 */
package jeus.jms.client.facility.connection;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.session.JeusXASession;
import jeus.transaction.TransactionManagerImpl;

/**
 * A connection whose XA sessions take part in the global transaction of the calling thread.
 */
public class JeusXAConnection extends JeusConnection implements XAConnection, XAQueueConnection, XATopicConnection {
	public JeusXAConnection(JMSServerEntry entry, String clientID, boolean fixed, int type) {
		super(entry, clientID, fixed, type);
	}

	public XASession createXASession() throws JMSException {
		return createXASession(type);
	}

	public XAQueueSession createXAQueueSession() throws JMSException {
		confirmQueue();
		// 81 is the queue type and 84 the topic type, the same codes the connection factory uses
		// for its own type.
		return createXASession(81);
	}

	public XATopicSession createXATopicSession() throws JMSException {
		confirmTopic();
		return createXASession(84);
	}

	private JeusXASession createXASession(int sessionType) throws JMSException {
		// Checks for a closed connection first, so a closed connection builds no session; if
		// createFacility throws, fixClientID is never reached.
		checkClosed();
		JeusXASession session = new JeusXASession(this, sessionType);
		session.createFacility();
		fixClientID();
		return session;
	}

	/**
	 * The global transaction of the calling thread, or null when there is none.
	 */
	public Transaction getTransaction() {
		try {
			// The static txManager may be unset in a plain client. A SystemException from the
			// lookup is also reported as no transaction.
			return TransactionManagerImpl.txManager == null ? null : TransactionManagerImpl.txManager.getTransaction();
		} catch (SystemException e) {
			return null;
		}
	}
}
