/*
 * Implements JMSContext as an injectable proxy that stores only settings read from its injection
 * point and, on each call, fetches the real context from a scoped manager. If the transaction
 * manager reports a current transaction it uses the transaction-scoped manager, otherwise the
 * request-scoped one. A random id keys this proxy's entry in whichever manager is used, and the
 * connection factory is looked up through JNDI once and then cached. Messaging calls are forwarded
 * to the fetched context, while lifecycle, acknowledgement, client-id and local transaction calls
 * are refused with an IllegalStateRuntimeException.
 */
package jeus.jms.inject;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ContextNotActiveException;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;
import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSConnectionFactory;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSPasswordCredential;
import javax.jms.JMSProducer;
import javax.jms.JMSSessionMode;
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
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.transaction.TransactionManagerImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

/**
 * Ask the correct "internal" context
 */
@Dependent
public class InjectableJMSContext implements JMSContext, Serializable {

    private static final JeusLogger logger = JeusLogger.getLogger(InjectableJMSContext.class);

    /**
     * Used whenever no transaction is current; its contexts are keyed by id below.
     */
    private final RequestScopedJMSContextManager requestedManager;

    /**
     * Used whenever the transaction manager reports a current transaction.
     */
    private final TransactionScopedJMSContextManager transactedManager;

    /**
     * JNDI name looked up by getConnectionFactory.
     */
    private final String factoryJndiName;

    /**
     * Session mode passed to createContext when a manager first builds the context for this id.
     */
    private final int sessionMode;

    /**
     * Null when the injection point has no JMSPasswordCredential, which makes the manager create
     * the context without credentials.
     */
    private final String userName;

    private final String password;

    /**
     * Random per instance, so two proxies with identical annotations still get separate contexts
     * in the same manager.
     */
    private final String id;


    /**
     * Null until the first getContext call, then reused for the life of this proxy.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Only its getTransaction result is consulted, to choose between the two managers.
     */
    private TransactionManager transactionManager = TransactionManagerImpl.txManager;

    @Inject
    public InjectableJMSContext(final InjectionPoint injectionPoint,
                                final RequestScopedJMSContextManager requestedManager,
                                final TransactionScopedJMSContextManager transactedManager) {
        this.requestedManager = requestedManager;
        this.transactedManager = transactedManager;

        // parse annotations
        final JMSConnectionFactory jmsConnectionFactory = injectionPoint.getAnnotated().getAnnotation(JMSConnectionFactory.class);
        // Falls back to the default factory name when the annotation is absent or its value is
        // null.
        this.factoryJndiName = (jmsConnectionFactory != null && jmsConnectionFactory.value() != null) ? jmsConnectionFactory.value() : "java:comp/DefaultJMSConnectionFactory";

        final JMSSessionMode jmsSessionMode = injectionPoint.getAnnotated().getAnnotation(JMSSessionMode.class);
        // AUTO_ACKNOWLEDGE is used when no JMSSessionMode annotation is present.
        this.sessionMode = (jmsSessionMode != null) ? jmsSessionMode.value() : JMSContext.AUTO_ACKNOWLEDGE;

        final JMSPasswordCredential jmsPasswordCredential = injectionPoint.getAnnotated().getAnnotation(JMSPasswordCredential.class);
        this.userName = (jmsPasswordCredential != null) ? jmsPasswordCredential.userName() : null;
        this.password = (jmsPasswordCredential != null) ? jmsPasswordCredential.password() : null;

        this.id = UUID.randomUUID().toString();
    }

    /**
     * The manager is chosen anew on every call, so one proxy can hand back a request-scoped
     * context outside a transaction and a transaction-scoped one inside it. The factory argument
     * is evaluated each time, but after the first JNDI lookup it comes from the cached field.
     */
    private JMSContext getContext() {
        return (isInTransaction() ? transactedManager : requestedManager).getContext(id, sessionMode, userName, password, getConnectionFactory());
    }

    /**
     * A SystemException from the transaction manager is wrapped in an unchecked RuntimeException,
     * so every delegating method can fail this way.
     */
    private boolean isInTransaction() {
        try {
            return transactionManager.getTransaction() != null;
        } catch (final SystemException e) {
            throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._4280), e);
        }
    }

    /**
     * Calling getContext here creates a context in the active manager if none exists yet. When no
     * scope is active, the scope shows "---", and the password is left out of the message
     * arguments.
     */
    @Override
    public String toString() {
        JMSContext context = null;
        try {
            context = getContext();
        } catch (final ContextNotActiveException ignored) {
        }

        // The transaction check runs again here, separately from the one inside getContext.
        final String scope = (context == null) ? "---" : (isInTransaction()) ? transactedManager.getType() : requestedManager.getType();

        return JeusMessageBundles.getMessage(JeusMessage_JMSText._31401,
                new Object[]{id, scope, factoryJndiName, Integer.valueOf(sessionMode), userName});
    }

    /**
     * Each manager is cleaned in its own guarded call, so a failure in the first one does not skip
     * the second. Cleanup closes and removes every context that manager holds.
     */
    @PreDestroy
    public void cleanup() {
        cleanupManager(requestedManager);
        cleanupManager(transactedManager);
    }

    /**
     * A ContextNotActiveException, raised when that scope is not active at destroy time, is
     * dropped. Any other Throwable is only logged when the level allows it and is never rethrown.
     */
    private void cleanupManager(final AbstractJMSContextManager manager) {
        try {
            manager.cleanup();
        } catch (final ContextNotActiveException nae) {
            // silently ignore
        } catch (final Throwable th) {
            if (logger.isLoggable(JeusMessage_JMS1._1331_LEVEL)) {
                logger.log(JeusMessage_JMS1._1331_LEVEL, JeusMessage_JMS1._1331, manager, th);
            }
        }
    }

    /**
     * The InitialContext is closed in the finally block whether or not the lookup succeeds, and a
     * failure to close is ignored. A failed creation or lookup becomes a RuntimeException and
     * leaves the field null, so the next call tries again.
     */
    private ConnectionFactory getConnectionFactory() {
        if (connectionFactory == null) {
            InitialContext initialContext;
            try {
                initialContext = new InitialContext();
            } catch (final NamingException ne) {
                throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._4281), ne);
            }

            final ConnectionFactory cachedCF;
            try {
                cachedCF = (ConnectionFactory) initialContext.lookup(factoryJndiName);
            } catch (final NamingException ne) {
                throw new RuntimeException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._4282, factoryJndiName), ne);
            } finally {
                try {
                    initialContext.close();
                } catch (NamingException ne) {
                    // silently ignore
                }
            }
            connectionFactory = cachedCF;
        }

        return connectionFactory;
    }

    /**
     * Builds a fresh exception on each call, used by every operation this proxy refuses.
     */
    private IllegalStateRuntimeException getUnsupportedException() {
        return (IllegalStateRuntimeException) JMSExceptionFactory.toRuntimeException(JMSExceptionFactory.createJMSException(JeusMessage_JMS._4283, (short) 1));
    }


    @Override
    public void acknowledge() {
        throw getUnsupportedException();
    }

    @Override
    public JMSContext createContext(final int sessionMode) {
        // Delegates to whichever scoped context is current at the time of the call.
        return getContext().createContext(sessionMode);
    }

    @Override
    public JMSProducer createProducer() {
        return getContext().createProducer();
    }

    @Override
    public String getClientID() {
        return getContext().getClientID();
    }

    @Override
    public void setClientID(final String clientID) {
        throw getUnsupportedException();
    }

    @Override
    public ConnectionMetaData getMetaData() {
        return getContext().getMetaData();
    }

    @Override
    public ExceptionListener getExceptionListener() {
        // Answers null without consulting the managed context, in line with setExceptionListener
        // being refused.
        return null;
    }

    @Override
    public void setExceptionListener(final ExceptionListener listener) {
        throw getUnsupportedException();
    }

    @Override
    public void start() {
        throw getUnsupportedException();
    }

    @Override
    public void stop() {
        throw getUnsupportedException();
    }

    @Override
    public void setAutoStart(final boolean autoStart) {
        throw getUnsupportedException();
    }

    @Override
    public boolean getAutoStart() {
        // Always reports true without consulting the managed context, since setAutoStart is
        // refused.
        return true;
    }

    @Override
    public void close() {
        // Refused because the managed contexts are closed by the managers' cleanup, not by
        // callers.
        throw getUnsupportedException();
    }

    @Override
    public BytesMessage createBytesMessage() {
        return getContext().createBytesMessage();
    }

    @Override
    public MapMessage createMapMessage() {
        return getContext().createMapMessage();
    }

    @Override
    public Message createMessage() {
        return getContext().createMessage();
    }

    @Override
    public ObjectMessage createObjectMessage() {
        return getContext().createObjectMessage();
    }

    @Override
    public ObjectMessage createObjectMessage(final Serializable object) {
        return getContext().createObjectMessage(object);
    }

    @Override
    public StreamMessage createStreamMessage() {
        return getContext().createStreamMessage();
    }

    @Override
    public TextMessage createTextMessage() {
        return getContext().createTextMessage();
    }

    @Override
    public TextMessage createTextMessage(final String text) {
        return getContext().createTextMessage(text);
    }

    @Override
    public boolean getTransacted() {
        return getContext().getTransacted();
    }

    @Override
    public int getSessionMode() {
        return getContext().getSessionMode();
    }

    @Override
    public void commit() {
        // Local commit and rollback are refused on this proxy.
        throw getUnsupportedException();
    }

    @Override
    public void rollback() {
        throw getUnsupportedException();
    }

    @Override
    public void recover() {
        throw getUnsupportedException();
    }

    @Override
    public JMSConsumer createConsumer(final Destination destination) {
        // Every consumer, producer and message factory method below follows the same pattern and
        // creates a context on first use.
        return getContext().createConsumer(destination);
    }

    @Override
    public JMSConsumer createConsumer(final Destination destination, final String messageSelector) {
        return getContext().createConsumer(destination, messageSelector);
    }

    @Override
    public JMSConsumer createConsumer(final Destination destination, final String messageSelector, final boolean noLocal) {
        return getContext().createConsumer(destination, messageSelector, noLocal);
    }

    @Override
    public Queue createQueue(final String queueName) {
        return getContext().createQueue(queueName);
    }

    @Override
    public Topic createTopic(final String topicName) {
        return getContext().createTopic(topicName);
    }

    @Override
    public JMSConsumer createDurableConsumer(final Topic topic, final String name) {
        return getContext().createDurableConsumer(topic, name);
    }

    @Override
    public JMSConsumer createDurableConsumer(final Topic topic, final String name, final String messageSelector, final boolean noLocal) {
        return getContext().createDurableConsumer(topic, name, messageSelector, noLocal);
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(final Topic topic, final String name) {
        return getContext().createSharedDurableConsumer(topic, name);
    }

    @Override
    public JMSConsumer createSharedDurableConsumer(final Topic topic, final String name, final String messageSelector) {
        return getContext().createSharedDurableConsumer(topic, name, messageSelector);
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) {
        return getContext().createSharedConsumer(topic, sharedSubscriptionName);
    }

    @Override
    public JMSConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) {
        return getContext().createSharedConsumer(topic, sharedSubscriptionName, messageSelector);
    }

    @Override
    public QueueBrowser createBrowser(final Queue queue) {
        return getContext().createBrowser(queue);
    }

    @Override
    public QueueBrowser createBrowser(final Queue queue, final String messageSelector) {
        return getContext().createBrowser(queue, messageSelector);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() {
        return getContext().createTemporaryQueue();
    }

    @Override
    public TemporaryTopic createTemporaryTopic() {
        return getContext().createTemporaryTopic();
    }

    @Override
    public void unsubscribe(final String name) {
        // Like the factory methods, this call needs an active scope and a reachable connection
        // factory.
        getContext().unsubscribe(name);
    }
}
