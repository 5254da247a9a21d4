/*
 * Maps one AMQP session onto the server's session model. For each link the client attaches, it
 * creates either an AmqpSender with a subscription-backed AmqpConsumer, or an AmqpReceiver with an
 * AmqpProducer. The consumer or producer is registered in the base class maps, and a close action
 * on the link removes it again. Detach and close events go to the AmqpLink stored as the link's
 * context; a link without one is ended directly. Socket output is delegated to the owning
 * connection.
 */
package jeus.jms.extension.amqp.protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.selector.grammar.SelectorParser;
import jeus.jms.extension.amqp.AmqpProtocolException;
import jeus.jms.extension.amqp.AmqpSupport;
import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.AbstractSession;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.DispatchableSubscriptionManager;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.message.ServerMessage;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.amqp.DescribedType;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Session;

public final class AmqpSession extends AbstractSession implements AmqpResource {
    private static final JeusLogger logger = JeusLogger.getLogger(AmqpSession.class);

    private final AmqpConnection connection;
    private final Session protonSession;

    private AtomicBoundedInteger producerIDGenerator = AtomicBoundedInteger.getIncrementor();

    private boolean enlisted;

    public AmqpSession(AmqpConnection connection, int sessionId, Session protonSession) {
        super(sessionId, connection + ".S" + sessionId, 1);
        this.connection = connection;
        this.protonSession = protonSession;
    }

    @Override
    public void open() {
        // The context lets Proton events be routed back to this session; the incoming capacity is
        // set to the largest int value.
        protonSession.setContext(this);
        protonSession.setIncomingCapacity(Integer.MAX_VALUE);
        protonSession.open();
    }

    @Override
    public void close() {
        // An ended session ends its sender links, so their consumers take no more messages.
        for (AbstractConsumer consumer : consumerList.values()) {
            ((AmqpConsumer) consumer).getSender().close();
        }
        protonSession.setContext(null);
        protonSession.close();
        protonSession.free();
    }

    public void processLinkOpen(Link protonLink) {
        // We always mirror the remote terminus that was chosen by the Client
        protonLink.setSource(protonLink.getRemoteSource());
        protonLink.setTarget(protonLink.getRemoteTarget());

        if (protonLink instanceof Sender) {
            createSender((Sender) protonLink);
        } else {
            createReceiver((Receiver) protonLink);
        }
    }

    public void processLinkDetach(Event event) {
        Object context = event.getLink().getContext();
        // A link created through createSender carries its AmqpSender as context and handles its
        // own detach. A link without an AmqpLink context is detached and freed directly.
        if (context instanceof AmqpLink) {
            AmqpLink amqpLink = (AmqpLink) context;
            if (logger.isLoggable(JeusMessage_JMSAmqp._2002_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._2002_LEVEL, JeusMessage_JMSAmqp._2002, amqpLink);
            }
            amqpLink.detach();
        } else {
            Link protonLink = event.getLink();
            if (logger.isLoggable(JeusMessage_JMSAmqp._2002_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._2002_LEVEL, JeusMessage_JMSAmqp._2002, protonLink);
            }
            protonLink.detach();
            protonLink.free();
        }
    }

    public void processLinkClose(Event event) {
        Object context = event.getLink().getContext();
        // Same dispatch as detach, but the link is closed instead of detached before being freed.
        if (context instanceof AmqpLink) {
            AmqpLink amqpLink = (AmqpLink) context;
            if (logger.isLoggable(JeusMessage_JMSAmqp._2003_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._2003_LEVEL, JeusMessage_JMSAmqp._2003, amqpLink);
            }
            amqpLink.close();
        } else {
            Link protonLink = event.getLink();
            if (logger.isLoggable(JeusMessage_JMSAmqp._2003_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._2003_LEVEL, JeusMessage_JMSAmqp._2003, protonLink);
            }
            protonLink.close();
            protonLink.free();
        }
    }

    private void createSender(Sender protonSender) {
        Source source = (Source) protonSender.getSource();

        // The session's consumer ID also serves as the sender ID and the consumer's registry key.
        int consumerId = this.consumerIDGenerator.getNextValue();
        AmqpSender amqpSender = new AmqpSender(this, consumerId, protonSender);
        if (logger.isLoggable(JeusMessage_JMSAmqp._2001_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._2001_LEVEL, JeusMessage_JMSAmqp._2001, amqpSender);
        }

        try {
            Map<Symbol, Object> supportedFilters = new HashMap<>();
            protonSender.setContext(amqpSender);

            boolean noLocal = false;
            String selector = null;

            if (source != null) {
                Map.Entry<Symbol, DescribedType> filter = AmqpSupport.findFilter(source.getFilter(),
                        AmqpSupport.JMS_SELECTOR_FILTER_IDS);
                if (filter != null) {
                    selector = filter.getValue().getDescribed().toString();
                    // The selector is parsed only to check it; an invalid selector closes the link
                    // with INVALID_FIELD before any subscription exists.
                    try {
                        new SelectorParser().parse(selector);
                    } catch (InvalidSelectorException e) {
                        amqpSender.close(new ErrorCondition(AmqpError.INVALID_FIELD, e.getMessage()));
                        return;
                    }
                    supportedFilters.put(filter.getKey(), filter.getValue());
                }

                filter = AmqpSupport.findFilter(source.getFilter(), AmqpSupport.NO_LOCAL_FILTER_IDS);
                if (filter != null) {
                    noLocal = true;
                    supportedFilters.put(filter.getKey(), filter.getValue());
                }
            }

            if (source != null) {
                // Only the selector and no-local filters found are echoed back in the source, so
                // the client sees which filters were applied. Any others are dropped, and an empty
                // set becomes null.
                source.setFilter(supportedFilters.isEmpty() ? null : supportedFilters);
            }
            String destinationName = AmqpSupport.createDestination(source);
            amqpSender.setDestinationName(destinationName);

            DispatchableSubscriptionManager manager = null;
            // The subscription takes the selector and the no-local flag and is resumed at once so
            // messages can flow.
            try {
                manager = SubscriptionUtil.addSubscription(DestinationUtil.getDestinationManager(destinationName),
                        null, null, selector, false, noLocal);
                manager.setSuspend(false);
            } catch (JMSException ex) {
                // The manager is non-null only when addSubscription succeeded and setSuspend
                // failed; then it is shut down before the error is raised.
                if (manager != null) {
                    manager.shutdown(-1L);
                }
                throw new AmqpProtocolException();
            }

            AmqpConsumer consumer = new AmqpConsumer(manager, amqpSender.getSession(), amqpSender, consumerId);
            addConsumer(consumerId, consumer);
            // Closing or detaching the link closes the consumer.
            amqpSender.addCloseAction(() -> {
                consumer.closeConsumer();
                removeConsumer(consumerId);
            });
            amqpSender.setConsumer(consumer);
            amqpSender.setDestinationName(destinationName);

            // The consumer is activated before the link is opened, so it is ready when the
            // client's first flow arrives.
            consumer.activate();
            amqpSender.open();
        } catch (JMSException e) {
            amqpSender.close(new ErrorCondition(AmqpError.INTERNAL_ERROR, e.getMessage()));
        } catch (AmqpProtocolException e) {
            // Protocol errors close the link with the exception's own symbolic name as the error
            // condition.
            amqpSender.close(new ErrorCondition(Symbol.getSymbol(e.getSymbolicName()), e.getMessage()));
        }
    }

    private void createReceiver(Receiver protonReceiver) {
        Target target = (Target) protonReceiver.getTarget();
        // Producer IDs come from a generator of this session, separate from the consumer IDs.
        int producerId = producerIDGenerator.getNextValue();
        AmqpReceiver amqpReceiver = new AmqpReceiver(this, producerId, protonReceiver);
        if (logger.isLoggable(JeusMessage_JMSAmqp._2001_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._2001_LEVEL, JeusMessage_JMSAmqp._2001, amqpReceiver);
        }

        try {
            String destinationName = AmqpSupport.createDestination(target);

            Symbol[] remoteDesiredCapabilities = protonReceiver.getRemoteDesiredCapabilities();
            if (remoteDesiredCapabilities != null) {
                List<Symbol> list = Arrays.asList(remoteDesiredCapabilities);
                // Offer delayed delivery when the client asks for it.
                if (list.contains(AmqpSupport.DELAYED_DELIVERY)) {
                    // Delayed delivery is offered only when the client lists it among its desired
                    // capabilities.
                    protonReceiver.setOfferedCapabilities(new Symbol[] { AmqpSupport.DELAYED_DELIVERY });
                }
            }

            AmqpProducer producer = new AmqpProducer(amqpReceiver, producerId, destinationName);
            addProducer(producerId, producer);
            // Closing the receiver link removes its producer from the session.
            amqpReceiver.addCloseAction(() -> removeProducer(producerId));
            amqpReceiver.setProducer(producer);
            amqpReceiver.setDestinationName(destinationName);
            amqpReceiver.open();
        } catch (AmqpProtocolException exception) {
            // A destination that cannot be resolved closes the link with the exception's symbolic
            // name.
            amqpReceiver.close(new ErrorCondition(Symbol.getSymbol(exception.getSymbolicName()),
                    exception.getMessage()));
        }
    }

    public void pumpProtonToSocket() {
        // Output goes through the connection, which owns the transport and socket.
        connection.pumpProtonToSocket();
    }

    public void enlistProducer(ServerMessage message) throws JMSException {

    }

    public void enlistConsumer(MessageID messageID, SubscriptionManager manager) throws JMSException {

    }

    public void enlistTemporaryProducer(ServerMessage message) throws JMSException {
    }

    public AmqpConnection getConnection() {
        return connection;
    }

    public int getSessionID() {
        // Returns the ID passed to the base constructor.
        return sessionID;
    }

    public Session getSession() {
        return protonSession;
    }
}
