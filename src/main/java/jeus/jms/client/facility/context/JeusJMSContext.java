/*
 * Adapts the JMS 2.0 JMSContext API onto one JeusConnection and one JeusSession. An instance made
 * with the no-arg constructor must first get createContext or a createPooledContext overload,
 * because nearly every other method uses the connection and session fields those set. Context
 * creation sends a CreateContextMessage to the server entry and waits for the reply. It uses the
 * returned connection and session IDs to bind the local objects, and closes the connection if
 * session creation then fails. Nearly every other method delegates to the session or connection
 * and turns a checked JMSException into a runtime one. Consumer factories start the connection
 * first when autoStart is set.
 */
package jeus.jms.client.facility.context;

import java.io.Serializable;
import java.util.Deque;

import javax.jms.BytesMessage;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.consumer.JeusJMSConsumer;
import jeus.jms.client.facility.pool.JeusPooledConnection;
import jeus.jms.client.facility.producer.JeusJMSProducer;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateContextMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * One context owns one session, but its connection may be shared with contexts made through
 * createContext(int). Teardown in close therefore depends on the connection's isEmpty check.
 */
public class JeusJMSContext implements JMSContext {
    /**
     * Shared with every child context built by the private constructor; may hold a
     * JeusPooledConnection when a pooled overload set it.
     */
    private JeusConnection connection;
    /**
     * The session this context delegates to; its facility ID is what getSessionID returns and what
     * the thread-context checks key on.
     */
    protected JeusSession session;

    /**
     * Read on each consumer creation, so a change affects only consumers created afterwards; with
     * the default true the first consumer starts the connection.
     */
    private volatile boolean autoStart = true;

    /**
     * Leaves connection and session null; calling any delegating method before a create method
     * fails on the null field.
     */
    public JeusJMSContext() {
    }

    /**
     * Reuses the given connection and opens a new session with sessionMode. The checked
     * JMSException is converted because JMSContext.createContext(int) declares none.
     */
    private JeusJMSContext(JeusConnection connection, int sessionMode) {
        try {
            this.connection = connection;

            this.session = (JeusSession) connection.createSession(sessionMode);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    /**
     * Create a jms 2.0 context
     *
     * @throws JMSException
     */
    public void createContext(JMSServerEntry entry, String clientID,
                              String userName, String password, int ackMode, int type) throws JMSException {
        // The local connection is built before the server round trip, and createConnection then
        // binds it to the server-assigned ID. The session is created with the reply's session ID
        // so it matches the one the server already made; only a failure at that step triggers
        // closeQuietly.
        connection = new JeusConnection(entry, clientID, type, userName, password);
        AdminMessage reply = sendCreateContextMessage(entry, clientID, userName, password, ackMode);
        connection.createConnection(reply.getConnectionID());
        try {
            session = (JeusSession) connection.createSession(ackMode, reply.getSessionID());
        } catch (JMSException e) {
            // Closes quietly so that the session-creation exception, not a close failure, reaches
            // the caller.
            closeQuietly(connection);
            throw e;
        }
    }

    /**
     * Catches every Exception, including runtime ones, so cleanup can never replace the exception
     * the caller is about to rethrow.
     */
    private static void closeQuietly(JeusConnection connection) {
        try {
            connection.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reuses an already pooled connection and sends no CreateContextMessage. The session is opened
     * with only its mode, so no server-assigned session ID is passed.
     */
    public void createPooledContext(JeusPooledConnection connection, int sessionMode) throws JMSException {
        this.connection = connection;
        this.session = (JeusSession) connection.createSession(sessionMode);
    }

    public void createPooledContext(Deque<JeusPooledConnection> pool, JMSServerEntry entry, String clientID,
                                    String userName, String password, int mode, int type) throws JMSException {
        // Same sequence as createContext, except the connection is a JeusPooledConnection that is
        // given the pool deque.
        connection = new JeusPooledConnection(pool, entry, clientID, type, userName, password);
        AdminMessage reply = sendCreateContextMessage(entry, clientID, userName, password, mode);
        connection.createConnection(reply.getConnectionID());
        try {
            session = (JeusSession) connection.createSession(mode, reply.getSessionID());
        } catch (JMSException e) {
            closeQuietly(connection);
            throw e;
        }
    }

    /**
     * Performs a blocking request on the entry, waiting up to entry.getRequestBlockingTime(). An
     * exception carried in the reply is rethrown as is. A reply whose connection or session ID is
     * still -1 counts as failure: for example, connectionID 5 with sessionID -1 throws the _2569
     * error with both values.
     */
    private AdminMessage sendCreateContextMessage(JMSServerEntry entry, String clientID,
                                                  String userName, String password, int ackMode) throws JMSException {
        // Both IDs are sent as -1 because neither exists before the server creates them; the reply
        // supplies the real values.
        CreateContextMessage message = createContextMessage(-1, -1, clientID, userName, password, ackMode);
        AdminMessage reply = (AdminMessage) entry.sendAndWaitSyncRequest(message,
                entry.getRequestBlockingTime(), message.isDirect());
        JMSException e = reply.getException();
        if (e != null) {
            throw e;
        }
        int connectionID = reply.getConnectionID();
        int sessionID = reply.getSessionID();
        if (connectionID == -1 || sessionID == -1) {
            throw JMSExceptionFactory.createJMSException(
                    JeusMessage_JMS._2569, connectionID, sessionID);
        }
        return reply;
    }

    /**
     * Fills every field of the request from the arguments; the target ID is a fixed byte, and
     * ackMode tells the server which session mode to create.
     */
    private CreateContextMessage createContextMessage(int connectionID, int sessionID,
                                                      String clientID, String userName, String password,
                                                      int ackMode) {
        CreateContextMessage createContextMessage = new CreateContextMessage();
        createContextMessage.setTargetID
                ((byte) 3);
        createContextMessage.setConnectionID(connectionID);
        createContextMessage.setSessionID(sessionID);
        createContextMessage.setClientID(clientID);
        createContextMessage.setUserName(userName);
        createContextMessage.setPassword(password);
        createContextMessage.setAckMode(ackMode);
        return createContextMessage;
    }

    /**
     * Create New JMSContext with same connection
     *
     * @return new JMSContext
     */
    @Override
    public JMSContext createContext(int sessionMode) {
        // The new context shares this context's connection but gets its own session, so closing
        // either context leaves the connection open while isEmpty is false.
        return new JeusJMSContext(connection, sessionMode);
    }

    @Override
    public JMSProducer createProducer() {
        // Each call returns a new producer bound to this context's session.
        return new JeusJMSProducer(session);
    }

    @Override
    public String getClientID() {
        try {
            return connection.getClientID();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    /**
     * Delegates to the connection, so the client ID is set for every context sharing it.
     */
    public void setClientID(String clientID) {
        try {
            connection.setClientID(clientID);
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public ConnectionMetaData getMetaData() {
        try {
            return connection.getMetaData();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public ExceptionListener getExceptionListener() {
        try {
            return connection.getExceptionListener();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public void setExceptionListener(ExceptionListener listener_) {
        try {
            connection.setExceptionListener(listener_);
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public void start() {
        try {
            connection.start();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public void stop() {
        // Stopping from inside a message listener is refused with ON_MESSAGE_CONTEXT. The check is
        // keyed by this connection's ID and this session's facility ID.
        if (JMSThreadContext.inOnMessage(connection.getConnectionID(), session.getFacilityID())) {
            throw JMSExceptionFactory.toRuntimeException(
                    JMSExceptionFactory.createJMSException(JeusMessage_JMS._29, JeusConnection.ON_MESSAGE_CONTEXT, (short) 1));
        }
        try {
            connection.stop();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    /**
     * Only future createConsumer calls read this; setting false does not stop a connection that is
     * already started.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean getAutoStart() {
        return this.autoStart;
    }

    @Override
    public void close() {
        // Runs before anything is closed, so a call from a callback throws and leaves the session
        // and connection untouched.
        checkThreadContext();
        try {
            // The session is closed first, so the isEmpty check below sees the connection after
            // this session is gone.
            session.close();
            // The connection may still serve other contexts created from it, so it is closed only
            // when isEmpty reports true.
            if (connection.isEmpty()) {
                connection.close();
            }
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public BytesMessage createBytesMessage() {
        try {
            return session.createBytesMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public MapMessage createMapMessage() {
        try {
            return session.createMapMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public Message createMessage() {
        try {
            return session.createMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public ObjectMessage createObjectMessage() {
        try {
            return session.createObjectMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object_) {
        try {
            return session.createObjectMessage(object_);
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public StreamMessage createStreamMessage() {
        try {
            return session.createStreamMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public TextMessage createTextMessage() {
        try {
            return session.createTextMessage();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public TextMessage createTextMessage(String text) {
        try {
            return session.createTextMessage(text);
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public boolean getTransacted() {
        try {
            return session.getTransacted();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public int getSessionMode() {
        // Unlike the other delegates, this one needs no conversion because getAcknowledgeMode is
        // called without a checked-exception handler.
        return session.getAcknowledgeMode();
    }

    public void commit() {
        // Commit from inside onCompletion or onMessage on this connection and session is refused
        // before the session is touched.
        checkThreadContext();
        try {
            session.commit();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public void rollback() {
        // Guarded the same way as commit, so a listener cannot roll back its own delivery context.
        checkThreadContext();
        try {
            session.rollback();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    public void recover() {
        try {
            session.recover();
        } catch (JMSException e_) {
            throw JMSExceptionFactory.toRuntimeException(e_);
        }
    }

    @Override
    public JMSConsumer createConsumer(Destination dest_) {
        try {
            // The connection is started on every consumer creation while autoStart holds, so
            // messages flow as soon as the consumer exists.
            if (autoStart) {
                connection.start();
            }
            // The session's message consumer is wrapped in JeusJMSConsumer to expose the
            // JMSConsumer API.
            return new JeusJMSConsumer(session.createConsumer(dest_));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createConsumer(Destination dest_, String selector_) {
        try {
            if (autoStart) {
                connection.start();
            }
            return new JeusJMSConsumer(session.createConsumer(dest_, selector_));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createConsumer(Destination dest_,
                                      String selector_, boolean noLocal_) {
        try {
            if (autoStart) {
                connection.start();
            }
            return new JeusJMSConsumer(session.createConsumer(dest_, selector_, noLocal_));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public Queue createQueue(String queueName) {
        try {
            return session.createQueue(queueName);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public Topic createTopic(String topicName) {
        try {
            return session.createTopic(topicName);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic_, String name_) {
        try {
            if (autoStart) {
                connection.start();
            }
            // Durable subscription identified by name_ on this session's connection; the
            // connection is started first under the same autoStart rule.
            return new JeusJMSConsumer(session.createDurableConsumer(topic_, name_));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createDurableConsumer(Topic topic_, String name_,
                                             String selector_,
                                             boolean noLocal_) {
        try {
            if (autoStart) {
                connection.start();
            }
            return new JeusJMSConsumer(session.createDurableConsumer(
                    topic_, name_, selector_, noLocal_));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic, String name) {
        try {
            if (autoStart) {
                connection.start();
            }
            // Shared durable subscription; start-then-create order matches the other consumer
            // factories.
            return new JeusJMSConsumer(session.createSharedDurableConsumer(topic, name));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) {

        try {
            if (autoStart) {
                connection.start();
            }
            return new JeusJMSConsumer(session.createSharedDurableConsumer(topic, name, messageSelector));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) {

        try {
            if (autoStart) {
                connection.start();
            }
            // Shared non-durable subscription by name, started under the same autoStart rule.
            return new JeusJMSConsumer(session.createSharedConsumer(topic, sharedSubscriptionName));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) {

        try {
            if (autoStart) {
                connection.start();
            }
            return new JeusJMSConsumer(session.createSharedConsumer(topic, sharedSubscriptionName, messageSelector));
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public QueueBrowser createBrowser(Queue queue_) {
        try {
            // Browsers do not start the connection, so autoStart has no effect here.
            return session.createBrowser(queue_);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public QueueBrowser createBrowser(Queue queue,
                                      String selector_) {
        try {
            return session.createBrowser(queue, selector_);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public TemporaryQueue createTemporaryQueue() {
        try {
            // Temporary destinations come from the session; their lifetime is governed by the
            // underlying connection.
            return session.createTemporaryQueue();
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public TemporaryTopic createTemporaryTopic() {
        try {
            return session.createTemporaryTopic();
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public void unsubscribe(String name_) {
        try {
            // Removes the named durable subscription through the session.
            session.unsubscribe(name_);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    public void acknowledge() {
        try {
            // Acknowledges all messages consumed so far on this session via clientAcknowledge.
            session.clientAcknowledge();
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    /**
     * onCompletion is checked before onMessage, so a thread that is in both reports
     * ON_COMPLETE_CONTEXT. Both checks use the pair of connection ID and session facility ID.
     */
    private void checkThreadContext() {
        if (JMSThreadContext.inOnCompletion(connection.getConnectionID(), session.getFacilityID())) {
            throw JMSExceptionFactory.toRuntimeException(JMSExceptionFactory.createJMSException(
                    JeusMessage_JMS._29, JeusConnection.ON_COMPLETE_CONTEXT, (short) 1));
        }
        if (JMSThreadContext.inOnMessage(connection.getConnectionID(), session.getFacilityID())) {
            throw JMSExceptionFactory.toRuntimeException(JMSExceptionFactory.createJMSException(
                    JeusMessage_JMS._29, JeusConnection.ON_MESSAGE_CONTEXT, (short) 1));
        }
    }

    /**
     * Server-assigned connection ID, the same value the thread-context checks use.
     */
    public int getConnectionID() {
        return connection.getConnectionID();
    }

    /**
     * Returns the session facility ID; for server-created contexts this is the session ID from the
     * create-context reply.
     */
    public int getSessionID() {
        return session.getFacilityID();
    }
}
