/*
 * Makes connections and JMS 2.0 contexts for one configured factory, all passing the factory's
 * type and client ID. Every creation takes a server entry from the entry context's entry factory
 * while holding that factory's lock. It then builds the connection or context on that entry. On
 * failure it calls shutdownEmpty on the entry before the error goes on. Subclasses change the kind
 * of connection by overriding newConnection.
 */
package jeus.jms.client.facility.factory;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.JMSServerEntryFactory;
import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.context.JeusJMSContext;
import jeus.jms.common.util.JMSExceptionFactory;

/**
 * The connection factory the broker makes for each configured factory and binds under its export
 * name. Its type is 81 for a queue factory, 84 for a topic factory and 120 for a factory of both;
 * a client ID given here is the one every connection of the factory uses. The connections share
 * one server entry to the broker (see JMSServerEntryFactory).
 */
public class JeusConnectionFactory implements ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory, Serializable {
	/**
	 * The factory is Serializable; its entry context must be too for a serialized factory to keep
	 * working.
	 */
	private static final long serialVersionUID = 1L;

	protected final int type;
	protected final String clientID;
	protected final JMSServerEntryContext entryContext;

	public JeusConnectionFactory(int type, String clientID, JMSServerEntryContext entryContext) {
		this.type = type;
		this.clientID = clientID;
		this.entryContext = entryContext;
	}

	public String getFactoryName() {
		return entryContext.getFactoryName();
	}

	public int getType() {
		return type;
	}

	public String getClientID() {
		return clientID;
	}

	public JMSServerEntryContext getEntryContext() {
		return entryContext;
	}

	public Connection createConnection() throws JMSException {
		// Null user name and password are passed on as they are; all three connection kinds share
		// one creation path.
		return createJeusConnection(null, null);
	}

	public Connection createConnection(String userName, String password) throws JMSException {
		return createJeusConnection(userName, password);
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return createJeusConnection(null, null);
	}

	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		return createJeusConnection(userName, password);
	}

	public TopicConnection createTopicConnection() throws JMSException {
		return createJeusConnection(null, null);
	}

	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		return createJeusConnection(userName, password);
	}

	protected JeusConnection createJeusConnection(String userName, String password) throws JMSException {
		JMSServerEntryFactory entries = entryContext.getJMSServerEntryFactory();
		// Both creation methods here hold this lock from getEntry through creation, so creations
		// on the same entry factory never overlap.
		synchronized (entries) {
			JMSServerEntry entry = entries.getEntry();
			JeusConnection connection = newConnection(entry);
			try {
				connection.createConnection(userName, password);
			} catch (JMSException e) {
				// On failure the entry gets shutdownEmpty before the exception is rethrown; a
				// successful connection keeps using it.
				entry.shutdownEmpty();
				throw e;
			}
			return connection;
		}
	}

	protected JeusConnection newConnection(JMSServerEntry entry) {
		// Builds a plain connection with the factory's client ID, fixed set to true, and the
		// factory type.
		return new JeusConnection(entry, clientID, true, type);
	}

	public JMSContext createContext() {
		// Without an explicit session mode a context uses AUTO_ACKNOWLEDGE.
		return createContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
	}

	public JMSContext createContext(int sessionMode) {
		return createContext(null, null, sessionMode);
	}

	public JMSContext createContext(String userName, String password) {
		return createContext(userName, password, JMSContext.AUTO_ACKNOWLEDGE);
	}

	/**
	 * The broker creates the context's connection and session in one request.
	 */
	public JMSContext createContext(String userName, String password, int sessionMode) {
		JMSServerEntryFactory entries = entryContext.getJMSServerEntryFactory();
		synchronized (entries) {
			JMSServerEntry entry = null;
			try {
				entry = entries.getEntry();
				JeusJMSContext context = new JeusJMSContext();
				context.createContext(entry, clientID, userName, password, sessionMode, type);
				return context;
			} catch (JMSException e) {
				// entry stays null when getEntry itself threw, leaving nothing to shut down.
				if (entry != null)
					entry.shutdownEmpty();
				// The JMSContext factory methods declare no checked exceptions, so the
				// JMSException is rethrown as a runtime exception.
				throw JMSExceptionFactory.toRuntimeException(e);
			}
		}
	}

	public String toString() {
		// Prints the class name with its entry context, for example "JeusConnectionFactory[...]".
		return getClass().getSimpleName() + "[" + entryContext + "]";
	}
}
