/*
 * Builds connections whose sessions can take part in global transactions. The newConnection hook
 * is overridden to build JeusXAConnection objects, and each create method goes through the
 * inherited createJeusConnection and casts its result to the plain, queue or topic XA interface
 * the caller asked for. The forms without arguments pass null for both user name and password.
 * Both createXAContext forms throw instead of returning a context.
 */
package jeus.jms.client.facility.factory;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.connection.JeusXAConnection;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * The connection factory of XA connections, whose sessions take part in global transactions.
 */
public class JeusXAConnectionFactory extends JeusConnectionFactory implements XAConnectionFactory, XAQueueConnectionFactory,
		XATopicConnectionFactory {
	private static final long serialVersionUID = 1L;

	public JeusXAConnectionFactory(int type, String clientID, JMSServerEntryContext entryContext) {
		// The superclass constructor keeps type and clientID; newConnection passes both on to each
		// connection it builds.
		super(type, clientID, entryContext);
	}

	@Override
	protected JeusConnection newConnection(JMSServerEntry entry) {
		// Every connection built here gets the fixed third argument true, together with the
		// factory's clientID and type.
		return new JeusXAConnection(entry, clientID, true, type);
	}

	public XAConnection createXAConnection() throws JMSException {
		// Without credentials, both user name and password are null, as in the other forms that
		// take no arguments.
		return (XAConnection) createJeusConnection(null, null);
	}

	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		return (XAConnection) createJeusConnection(userName, password);
	}

	public XAQueueConnection createXAQueueConnection() throws JMSException {
		return (XAQueueConnection) createJeusConnection(null, null);
	}

	public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
		return (XAQueueConnection) createJeusConnection(userName, password);
	}

	public XATopicConnection createXATopicConnection() throws JMSException {
		return (XATopicConnection) createJeusConnection(null, null);
	}

	public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
		return (XATopicConnection) createJeusConnection(userName, password);
	}

	/**
	 * XA contexts (JMS 2.0) are not supported.
	 */
	public XAJMSContext createXAContext() {
		// Always throws, and converts the JMSException into an unchecked one, because this method
		// cannot declare JMSException.
		throw JMSExceptionFactory.toRuntimeException(JMSExceptionFactory.createJMSException(JeusMessage_JMS._4243));
	}

	public XAJMSContext createXAContext(String userName, String password) {
		// The credentials are ignored, and the call fails exactly as the form without arguments
		// does.
		return createXAContext();
	}
}
