/*
 * Implements a JMS session that serves both the queue-style and topic-style APIs: it builds
 * messages, producers, consumers, browsers and destination references, and tracks live producers
 * and consumers in ID-keyed maps that the facilities fill through addedProducer/addedConsumer and
 * empty through the removed callbacks. The constructor only stores the connection, acknowledge
 * mode and type, so initialize() must run before anything touches the maps, the ID sequences or
 * the finish-work queue. Consumers on temporary destinations are attached to the connection's
 * TemporaryDestinationManager, while all others become remote facilities. Server requests go out
 * as admin messages through sendAndWaitReply. Shutdown drains or defers finish works, then calls
 * the subclass's preShutdown, sends the close message, deregisters from the connection and calls
 * postShutdown, in that order.
 */
package jeus.jms.client.facility.session;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

import jeus.jms.FileMessage;
import jeus.jms.JeusQueueSession;
import jeus.jms.JeusTopicSession;
import jeus.jms.client.facility.ClientFacility;
import jeus.jms.client.facility.TemporaryDestinationManager;
import jeus.jms.client.facility.browser.JeusQueueBrowser;
import jeus.jms.client.facility.connection.ConnectionFacility;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.consumer.DurableTopicSubscriber;
import jeus.jms.client.facility.consumer.JeusLocalMessageConsumer;
import jeus.jms.client.facility.consumer.JeusLocalQueueReceiver;
import jeus.jms.client.facility.consumer.JeusLocalTopicSubscriber;
import jeus.jms.client.facility.consumer.JeusMessageConsumer;
import jeus.jms.client.facility.consumer.JeusQueueReceiver;
import jeus.jms.client.facility.consumer.JeusMulticastSubscriber;
import jeus.jms.client.facility.consumer.JeusTopicSubscriber;
import jeus.jms.client.facility.consumer.LocalMessageConsumerFacility;
import jeus.jms.client.facility.consumer.MessageConsumerFacility;
import jeus.jms.client.facility.producer.JeusMessageProducer;
import jeus.jms.client.facility.producer.JeusQueueSender;
import jeus.jms.client.facility.producer.JeusTopicPublisher;
import jeus.jms.client.facility.producer.MessageProducerFacility;
import jeus.jms.client.util.DestinationCreationArgument;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.destination.JeusTemporaryQueue;
import jeus.jms.common.destination.JeusTemporaryTopic;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.common.message.BytesMessageImpl;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.EmptyMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.MapMessageImpl;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.ObjectMessageImpl;
import jeus.jms.common.message.StreamMessageImpl;
import jeus.jms.common.message.TextMessageImpl;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.BrowseQueueMessage;
import jeus.jms.common.message.admin.CreateDestinationMessage;
import jeus.jms.common.message.admin.RequestMessageBrowseMessage;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.WorkQueue;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

public abstract class AbstractSession implements SessionFacility, JeusQueueSession, JeusTopicSession {
    /**
     * Compared only against 84 in confirmQueue and 81 in confirmTopic, which decide whether
     * queue-only or topic-only operations are refused.
     */
    private final int type;
    /**
     * JMS acknowledge mode fixed at construction; CLIENT_ACKNOWLEDGE changes the shutdown path,
     * and SESSION_TRANSACTED makes isLocalTransacted true.
     */
    protected final int ackMode;

    protected final JeusConnection connection;
    /**
     * Stays -1 unless something else sets it; shutdown passes it to connection.deregister.
     */
    protected int sessionID = -1;
    protected String sessionName;

    /**
     * Runnables drained by doFinishWorks; addFinishWork enqueues at the end and
     * addFinishWorkAtLast enqueues at the front.
     */
    private WorkQueue finishWorks;

    /**
     * Producer IDs come from an incrementing sequence, kept apart from the decrementing one used
     * for temporary consumer IDs.
     */
    private AtomicBoundedInteger producerSeq; //increment
    private AtomicBoundedInteger consumerSeq; //decrement

    /**
     * Keyed by facility ID; the concurrent map lets facilities register or deregister while other
     * threads take snapshot arrays from it.
     */
    private ConcurrentHashMap<Integer, MessageConsumerFacility> consumerList;
    protected ConcurrentHashMap<Integer, MessageProducerFacility> producerList;

    /**
     * One-way gate flipped by startMessageProcess/endMessageProcess with compareAndSet.
     */
    private AtomicBoolean messageProcessing;

    protected final static JeusLogger logger = LogUtils.getLogger(AbstractSession.class);

    /**
     * Leaves every collection and sequence null; callers must follow up with initialize().
     */
    public AbstractSession(JeusConnection connection, int ackMode, int type) {
        this.connection = connection;
        this.ackMode = ackMode;
        this.type = type;
    }

    @Override
    public ConnectionFacility getConnection() {
        return connection;
    }

    /**
     * Must run before any producer, consumer or finish work is added, otherwise those paths hit
     * null fields.
     */
    void initialize() {
        this.finishWorks = new WorkQueue();
        this.consumerList = new ConcurrentHashMap<Integer, MessageConsumerFacility>();
        this.producerList = new ConcurrentHashMap<Integer, MessageProducerFacility>();

        this.producerSeq = AtomicBoundedInteger.getIncrementor();
        this.consumerSeq = AtomicBoundedInteger.getDecrementor();
        this.messageProcessing = new AtomicBoolean(false);
    }

    /**
     * Returns true when the session is closed now and false when the close is deferred. For an XA
     * participant that is not CLIENT_ACKNOWLEDGE, a ShutdownWork is queued and false comes back
     * without any message being sent.
     */
    boolean shutdown(boolean selfclose, AdminMessage closeMessage) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2391_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2391_LEVEL, JeusMessage_JMS2._2391, this);
        }
        if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
            // The cast requires closeMessage to be a LinkedAdminMessage whenever selfclose is
            // true; binding it as the current linked message lets the finish works see the close
            // in progress.
            if ( selfclose ) {
                LinkedAdminMessage.associateLinkedAdminMessage((LinkedAdminMessage)closeMessage);
            }
            try {
                // CLIENT_ACKNOWLEDGE sessions run their pending finish works before closing; the
                // finally block unbinds the linked message even if a work throws.
                doFinishWorks();
            } finally {
                if ( selfclose ) {
                    LinkedAdminMessage.deassociateLinkedAdminMessage();
                }
            }
        } else if (isXAParticipant() ) {
            // The connection-level close message bound to this thread is captured now, because the
            // deferred work later runs where it may no longer be current.
            LinkedAdminMessage connectionClose = LinkedAdminMessage.getCurrentLinkedAdminMessage();

            addFinishWorkAtLast(new ShutdownWork(selfclose, closeMessage, connectionClose));
            return false;
        }

        // The subclass hook runs before the close message goes out.
        preShutdown(selfclose, closeMessage);

        try {
            sendCloseMessage(selfclose, closeMessage);
        } finally {
            // Deregistration sits in finally so the connection drops this session even when
            // sending or waiting for the close reply throws.
            connection.deregister(sessionID);
        }

        postShutdown();

        return true;
    }

    /**
     * True while any consumer or producer is still registered; queued finish works are not
     * counted.
     */
    public boolean hasPendingWorks() {
        return !consumerList.isEmpty() || !producerList.isEmpty();
    }

    protected void postShutdown() {
    }

    /**
     * True for local-transacted, XA-participant or CLIENT_ACKNOWLEDGE sessions, where
     * acknowledgement is not done per message on receipt.
     */
    public boolean asyncAcknowledge() {
        return isTransactionParticipant() || ackMode == Session.CLIENT_ACKNOWLEDGE;
    }

    @Override
    public AdminMessage sendAdminMessage(AdminMessage adminMessage) throws JMSException {
        // Targets the session on the server side before the blocking request-reply.
        adminMessage.setTargetID(MetaHeader.SESSION);
        return sendAndWaitReply(adminMessage);
    }

    private void sendCloseMessage(boolean selfclose, AdminMessage closeMessage) throws JMSException {

        // A self-initiated close waits for the server's reply up to the connection's request
        // blocking time; a close driven from elsewhere only sends a one-way notification.
        if ( selfclose ) {
            JMSSyncRequest request = sendSyncRequest(closeMessage);

            request.waitResult(getConnection().getRequestBlockingTime());
        } else {
            sendNotifyMessage(closeMessage);
        }
    }

    protected LinkedAdminMessage createCloseMessage() {
        // Targeted at the session; being a LinkedAdminMessage it can be bound as the current
        // linked message during CLIENT_ACKNOWLEDGE shutdown.
        LinkedAdminMessage closeMessage = new LinkedAdminMessage((byte) 6);
        closeMessage.setTargetID(MetaHeader.SESSION);
        return closeMessage;
    }

    void recoverAttendents(boolean recovered) {
        // Consumers go before producers; each works on a snapshot array so facilities can
        // deregister mid-loop, and a JMSException from one facility is printed while the loop
        // carries on with the rest.
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            try {
                consumer.recoverFacility(recovered);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        MessageProducerFacility[] producers = getProducerArray();
        for (MessageProducerFacility producer : producers) {
            try {
                producer.recoverFacility(recovered);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same snapshot-and-continue pattern as recoverAttendents, starting consumers before producers
     * with the recover flag passed through.
     */
    void startAttendents(boolean recover) {
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            try {
                consumer.startFacility(recover);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        MessageProducerFacility[] producers = getProducerArray();
        for (MessageProducerFacility producer : producers) {
            try {
                producer.startFacility(recover);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops consumers before producers; a failure in one facility does not keep the others from
     * being stopped.
     */
    void stopAttendents(boolean recover) {
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            try {
                consumer.stopFacility(recover);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        MessageProducerFacility[] producers = getProducerArray();
        for (MessageProducerFacility producer : producers) {
            try {
                producer.stopFacility(recover);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every registered facility with false passed to closeFacility, consumers first, using
     * snapshots because closing a facility can remove it from the map during the loop.
     */
    protected void closeAttendents() {
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            try {
                consumer.closeFacility(false);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
        MessageProducerFacility[] producers = getProducerArray();
        for (MessageProducerFacility producer : producers) {
            try {
                producer.closeFacility(false);
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    public BytesMessage createBytesMessage() throws JMSException {
        // Every message factory checks closed first, so a closed session throws instead of handing
        // out a message.
        checkClosed();
        return new BytesMessageImpl();
    }

    public MapMessage createMapMessage() throws JMSException {
        checkClosed();
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException {
        checkClosed();
        return new EmptyMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        checkClosed();
        return new ObjectMessageImpl();
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        checkClosed();
        return new ObjectMessageImpl(object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        checkClosed();
        return new StreamMessageImpl();
    }

    public TextMessage createTextMessage() throws JMSException {
        checkClosed();
        return new TextMessageImpl();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        checkClosed();
        return new TextMessageImpl(text);
    }

    @Override
    public FileMessage createFileMessage() throws JMSException {
        checkClosed();
        return new FileMessageImpl();
    }

    @Override
    public FileMessage createFileMessage(URL url) throws JMSException {
        checkClosed();
        return new FileMessageImpl(url);
    }

    //PRODUCER
    protected int createProducerID() {
        // Sequential IDs from the incrementing sequence; they key producerList once the producer
        // registers through addedProducer.
        return producerSeq.getNextValue();
    }

    /**
     * A null destination passes checkProducerDestination and becomes a producer with no fixed
     * destination; ID assignment precedes construction, and createFacility is the step that sets
     * the producer up.
     */
    public MessageProducer createProducer(Destination destination) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2393_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2393_LEVEL, JeusMessage_JMS2._2393, destination, this);
        }
        checkClosed();

        DestinationIdentity dest = checkProducerDestination(destination);
        int producerID = createProducerID();
        JeusMessageProducer producer = new JeusMessageProducer(this, dest, producerID);

        producer.createFacility();

        return producer;
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2394_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2394_LEVEL, JeusMessage_JMS2._2394, queue, this);
        }
        checkClosed();
        // Refused on a session whose type marks it as topic-only; the destination check comes
        // after that.
        confirmQueue();
        DestinationIdentity dest = checkProducerDestination(queue);
        int producerID = createProducerID();
        JeusQueueSender producer = new JeusQueueSender(this, dest, producerID);

        producer.createFacility();
        return producer;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2395_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2395_LEVEL, JeusMessage_JMS2._2395, topic, this);
        }
        checkClosed();
        confirmTopic();
        DestinationIdentity dest = checkProducerDestination(topic);
        int producerID = createProducerID();
        JeusTopicPublisher producer = new JeusTopicPublisher(this, dest, producerID);
        producer.createFacility();
        return producer;
    }

    //CONSUMER
    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return createConsumer(destination, null, false);
    }

    public MessageConsumer createConsumer(Destination destination, String selector) throws JMSException {
        return createConsumer(destination, selector, false);
    }

    /**
     * The two-argument and one-argument overloads land here with a null selector and noLocal
     * false.
     */
    public MessageConsumer createConsumer(Destination destination, String selector, boolean noLocal) throws JMSException {
        checkClosed();
        DestinationIdentity dest = checkConsumerDestination(destination);
        // A temporary destination that passes the ownership check is served locally through the
        // connection's TemporaryDestinationManager instead of a remote consumer.
        if ( dest.isTemporary() ) {
            return createLocalConsumer(dest, selector, noLocal);
        }
        return createRemoteConsumer(dest, selector, noLocal);
    }

    private MessageConsumerFacility createLocalConsumer(DestinationIdentity dest, String selector, boolean noLocal) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2396_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2396_LEVEL, JeusMessage_JMS2._2396, dest, this);
        }
        final TemporaryDestinationManager manager = connection.getTemporaryDestinationManager(dest);
        LocalMessageConsumerFacility consumer = new JeusLocalMessageConsumer(this, manager, selector, noLocal);
        // The facility is created before it is handed to the manager, so the manager only sees a
        // consumer that has finished creation.
        consumer.createFacility();
        manager.addConsumer(consumer);
        return consumer;
    }

    private MessageConsumerFacility createRemoteConsumer(DestinationIdentity dest, String selector, boolean noLocal) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2397_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2397_LEVEL, JeusMessage_JMS2._2397, dest, this);
        }
        // A topic with a multicast address is passed to the Topic overload, which picks the
        // multicast subscriber.
        if (dest instanceof JeusTopic && ((JeusTopic) dest).getMulticastAddress() != null)
            return (MessageConsumerFacility) createRemoteConsumer((Topic) dest, selector, noLocal);
        MessageConsumerFacility consumer = new JeusMessageConsumer(this, dest, selector, noLocal);
        consumer.createFacility();
        return consumer;
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        return createReceiver(queue, null);
    }

    public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException {
        checkClosed();
        confirmQueue();
        DestinationIdentity dest = checkConsumerDestination(queue);
        // When temporary, the destination is cast to JeusTemporaryQueue, so it must be that class
        // rather than just any temporary DestinationIdentity.
        if (dest.isTemporary()) {
            return createLocalConsumer((JeusTemporaryQueue) dest, selector);
        }
        return createRemoteConsumer((Queue) dest, selector);
    }

    private QueueReceiver createLocalConsumer(JeusTemporaryQueue dest, String selector) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2398_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2398_LEVEL, JeusMessage_JMS2._2398, dest, this);
        }
        final TemporaryDestinationManager manager = connection.getTemporaryDestinationManager(dest);
        JeusLocalQueueReceiver consumer = new JeusLocalQueueReceiver(this, manager, selector);
        consumer.createFacility();
        manager.addConsumer(consumer);
        return consumer;
    }

    private QueueReceiver createRemoteConsumer(Queue dest, String selector) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2399_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2399_LEVEL, JeusMessage_JMS2._2399, dest, this);
        }
        JeusQueueReceiver consumer = new JeusQueueReceiver(this, dest, selector);
        consumer.createFacility();
        return consumer;
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return createSubscriber(topic, null, false);
    }

    /**
     * Same local/remote split as createConsumer, but returns the topic-specific subscriber types
     * and first rejects non-topic session types.
     */
    public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal) throws JMSException {
        checkClosed();
        confirmTopic();
        DestinationIdentity dest = checkConsumerDestination(topic);
        if (dest.isTemporary()) {
            return createLocalConsumer((JeusTemporaryTopic) dest, selector, noLocal);
        }
        return createRemoteConsumer((Topic) dest, selector, noLocal);
    }

    private TopicSubscriber createLocalConsumer(JeusTemporaryTopic dest, String selector, boolean noLocal) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2400_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2400_LEVEL, JeusMessage_JMS2._2400, dest, this);
        }
        final TemporaryDestinationManager manager = connection.getTemporaryDestinationManager(dest);

        JeusLocalTopicSubscriber consumer = new JeusLocalTopicSubscriber(this, manager, selector, noLocal);
        consumer.createFacility();
        manager.addConsumer(consumer);
        return consumer;
    }

    private TopicSubscriber createRemoteConsumer(Topic dest, String selector, boolean noLocal) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2401_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2401_LEVEL, JeusMessage_JMS2._2401, dest, this);
        }
        // a topic configured for multicast is received from its multicast address
        JeusTopicSubscriber consumer = (dest instanceof JeusTopic && ((JeusTopic) dest).getMulticastAddress() != null)
                ? new JeusMulticastSubscriber(this, dest, selector) : new JeusTopicSubscriber(this, dest, selector, noLocal);
        consumer.createFacility();
        return consumer;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name, null, false);
    }

    /**
     * Checks run in order: closed, session type, destination kind, temporary (rejected, since a
     * durable subscription cannot live on a temporary topic), then client ID; only after all pass
     * is the subscriber built.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2402_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2402_LEVEL, JeusMessage_JMS2._2402, new Object[] {topic, this, name });
        }
        checkClosed();
        confirmTopic();
        DestinationIdentity dest = checkConsumerDestination(topic);
        if ( dest.isTemporary() ) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2580);
        }
        // A durable subscription requires a client ID on the connection; without one the call
        // fails before anything is sent.
        checkClientID();
        DurableTopicSubscriber subscriber = new DurableTopicSubscriber(this, (Topic) dest, name, selector, noLocal);
        subscriber.createFacility();
        return subscriber;
    }

    public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name);
    }

    public MessageConsumer createDurableConsumer(Topic topic, String name, String selector, boolean noLocal) throws JMSException {
        return createDurableSubscriber(topic, name, selector, noLocal);
    }

    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException {
        return createSharedConsumer(topic, sharedSubscriptionName, null);
    }

    /**
     * Every consumer of the shared subscription of that name gets a part of its messages (JMS
     * 2.0).
     */
    public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String selector) throws JMSException {
        // Unlike the shared durable variant, no temporary-destination check and no client ID check
        // is made here.
        checkClosed();
        confirmTopic();
        DestinationIdentity dest = checkConsumerDestination(topic);
        JeusTopicSubscriber consumer = new JeusTopicSubscriber(this, (Topic) dest, selector, sharedSubscriptionName);
        consumer.createFacility();
        return consumer;
    }

    public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
        return createSharedDurableConsumer(topic, name, null);
    }

    /**
     * Like a durable subscriber, but several may share the subscription and no client ID is
     * needed (JMS 2.0).
     */
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String selector) throws JMSException {
        // Rejects temporary topics like createDurableSubscriber but skips checkClientID; noLocal
        // is fixed at false.
        checkClosed();
        confirmTopic();
        DestinationIdentity dest = checkConsumerDestination(topic);
        if ( dest.isTemporary() ) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2580);
        }
        DurableTopicSubscriber subscriber = new DurableTopicSubscriber(this, (Topic) dest, name, selector, false, true);
        subscriber.createFacility();
        return subscriber;
    }

    public Queue createQueue(String queueName) throws JMSException {
        checkClosed();
        confirmQueue();
        // The cast holds because findDestination with queue true always yields a JeusQueue.
        return (Queue) findDestination(true, queueName);
    }

    public Topic createTopic(String topicName) throws JMSException {
        checkClosed();
        confirmTopic();
        return (Topic) findDestination(false, topicName);
    }

    /**
     * The raw name is parsed into a DestinationCreationArgument. If it is a creation command, a
     * CreateDestinationMessage targeted at ENTRY is sent and the call blocks on the reply.
     * Otherwise no request is made and only a local reference is built, so a plain name is not
     * checked against the server here.
     */
    private Destination findDestination(boolean queue, String destName) throws JMSException {
        checkClosed();
        DestinationCreationArgument argument = new DestinationCreationArgument(queue, destName);

        if (argument.isCreationCommand()) {
            final CreateDestinationMessage msg = new CreateDestinationMessage(argument.getBrokerName(), argument.getDestinationName(), argument.getExportName(), argument.getMultipleReceiver());
            msg.setTargetID(MetaHeader.ENTRY);
            msg.setDestinationType(queue);

            sendAndWaitReply(msg);
        }

        // The reference uses the parsed broker and destination names, not the raw string passed
        // in.
        return createDestinationReference(queue, argument.getBrokerName(), argument.getDestinationName());
    }

    private Destination createDestinationReference(boolean queue, String brokerName, String destName) {
        if (queue) {
            return new JeusQueue(brokerName, destName);
        }
        return new JeusTopic(brokerName, destName);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return createBrowser(queue, null);
    }

    /**
     * No server request is made here; the browser only holds the queue, selector and session, and
     * fetches later.
     */
    public QueueBrowser createBrowser(Queue queue, String selector) throws JMSException {
        checkClosed();
        confirmQueue();
        checkConsumerDestination(queue);
        // constructed only to validate the selector
        new MessageCheck(selector);
        return new JeusQueueBrowser(queue, selector, this);
    }

    public List<String> requestBrowseQueue(Queue queue, String selector, String messsageID) throws JMSException {
        checkClosed();
        confirmQueue();
        checkConsumerDestination(queue);
        // checkConsumerDestination only guarantees a DestinationIdentity; the cast additionally
        // requires a JeusQueue, otherwise a ClassCastException is thrown.
        BrowseQueueMessage message = new BrowseQueueMessage((JeusQueue) queue, selector, messsageID);

        // The reply replaces the request object, and its message list is what the caller receives.
        message = (BrowseQueueMessage) sendAndWaitReply(message);
        return message.getMessages();
    }

    public ClientMessage requestBrowseMessage(Queue queue, String selector, String messageID) throws JMSException {
        checkClosed();
        confirmQueue();
        checkConsumerDestination(queue);
        // Same casting rule as requestBrowseQueue; the reply carries a single ClientMessage looked
        // up by ID and selector.
        RequestMessageBrowseMessage message = new RequestMessageBrowseMessage((JeusQueue) queue, selector, messageID);
        message = (RequestMessageBrowseMessage) sendAndWaitReply(message);

        return message.getMessage();
    }

    public int getAcknowledgeMode() {
        // An XA participant reports SESSION_TRANSACTED whatever ackMode was given.
        return (isXAParticipant()) ? Session.SESSION_TRANSACTED : ackMode;
    }

    /**
     * The closed check is the only difference from isTransacted, which internal code calls without
     * it.
     */
    public boolean getTransacted() throws JMSException {
        checkClosed();
        return isTransacted();
    }

    /**
     * In this class isXAEnlisted is false, so this reduces to isLocalTransacted unless a subclass
     * overrides the XA checks.
     */
    public boolean isTransacted() {
        return isXAEnlisted() || isLocalTransacted();
    }

    /**
     * Uses the broader XA-participant test, whereas isTransacted uses the narrower enlisted test.
     */
    public boolean isTransactionParticipant() {
        return isXAParticipant() || isLocalTransacted();
    }

    public boolean isXA() {
        return false;
    }

    public boolean isXAEnlisted() {
        return false;
    }

    public boolean isXAParticipant() {
        return false;
    }

    public boolean isLocalTransacted() {
        return ackMode == Session.SESSION_TRANSACTED;
    }

    @Override
    public String getFacilityName() {
        return sessionName;
    }

    /**
     * Runs the queued works only when at least one is present; when empty it just logs.
     */
    public void doFinishWorks() {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2403_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2403_LEVEL, JeusMessage_JMS2._2403, this, finishWorks);
        }
        if (!finishWorks.isEmpty()) {
            finishWorks.run();
        }
    }

    @Override
    public void addFinishWork(Runnable work) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2404_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2404_LEVEL, JeusMessage_JMS2._2404, work, this);
        }
        finishWorks.enqueueLast(work);
    }

    /**
     * Enqueues at the front; shutdown uses it to queue the deferred ShutdownWork.
     */
    public void addFinishWorkAtLast(Runnable work) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2405_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2405_LEVEL, JeusMessage_JMS2._2405, work, this);
        }
        finishWorks.enqueueFirst(work);
    }

    @Override
    public void addedProducer(int producerID, MessageProducerFacility producer) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2406_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2406_LEVEL, JeusMessage_JMS2._2406, producerID, this);
        }
        // A second producer registered under an existing ID replaces the earlier entry.
        producerList.put(producerID, producer);
    }

    @Override
    public void removedProducer(int producerID) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2407_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2407_LEVEL, JeusMessage_JMS2._2407, producerID, this);
        }
        // Removing an absent ID has no effect.
        producerList.remove(new Integer(producerID));
    }

    @Override
    public void addedConsumer(int consumerID, MessageConsumerFacility consumer) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2408_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2408_LEVEL, JeusMessage_JMS2._2408, consumerID, this);
        }
        consumerList.put(consumerID, consumer);
    }

    @Override
    public void removedConsumer(int consumerID) {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2409_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2409_LEVEL, JeusMessage_JMS2._2409, consumerID, this);
        }
        consumerList.remove(new Integer(consumerID));
    }

    /**
     * Returns null when no consumer is registered under that ID.
     */
    public ClientFacility findConsumer(int consumerID) {
        return consumerList.get(new Integer(consumerID));
    }

    public ClientFacility findProducer(int producerID) {
        return producerList.get(new Integer(producerID));
    }

    /**
     * Anything that is not a DestinationIdentity, null included, is rejected. A temporary
     * destination must belong to this connection: both its entry ID and its temporary connection
     * ID must be this connection's.
     */
    private DestinationIdentity checkConsumerDestination(Destination destination) throws JMSException {
        if (!(destination instanceof DestinationIdentity)) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3127, destination, 3);
        }
        DestinationIdentity dest = (DestinationIdentity) destination;
        // Example: a temporary destination with entry ID 1 and temporary connection ID 5, used on
        // a connection with entry ID 1 and connection ID 7, fails on the second comparison and
        // throws InvalidDestinationException.
        if (dest.isTemporary() && (connection.getEntryID() != dest.getEntryID()
                || connection.getConnectionID() != dest.getTemporaryConnectionID())) {
            throw new InvalidDestinationException("temporary destination " + destination + " is not belong to current connection");
        }
        return dest;
    }

    /**
     * Unlike the consumer check, null is allowed and returned as null, and temporary destinations
     * are not tied to this connection.
     */
    protected DestinationIdentity checkProducerDestination(Destination destination) throws JMSException {
        if(destination != null && !(destination instanceof DestinationIdentity)) {
            throw new JMSException("invalid destnation:" + destination);
        }
        return (DestinationIdentity)destination;
    }

    /**
     * Throws only when the connection has no client ID; the ID itself is not otherwise validated.
     */
    private void checkClientID() throws JMSException {
        String clientID = connection.getClientID();
        if (clientID == null) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4292);
        }
    }

    /**
     * Throws javax.jms.IllegalStateException when type is 84, which blocks every queue-only
     * operation on that session.
     */
    protected void confirmQueue() throws javax.jms.IllegalStateException {
        if (type == 84)
            throw new javax.jms.IllegalStateException("This session is not for Queue");
    }

    /**
     * Throws when type is 81, which blocks every topic-only operation on that session.
     */
    protected void confirmTopic() throws javax.jms.IllegalStateException {
        if (type == 81)
            throw new javax.jms.IllegalStateException("This session is not for Topic");
    }

    protected void checkClosed() throws JMSException {
        if (isClosed()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4271, 1);
        }
    }

    @Override
    public boolean isStarted() {
        return connection.isStarted();
    }

    /**
     * Temporary destinations are created by the connection, which is why consumer checks compare
     * the destination against the connection's IDs rather than the session's.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        checkClosed();
        confirmQueue();
        return connection.createTemporaryQueue();
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkClosed();
        confirmTopic();
        return connection.createTemporaryTopic();
    }

    /**
     * Requires a client ID like durable subscription creation, then blocks on the server's reply.
     */
    public void unsubscribe(String name) throws JMSException {
        checkClosed();
        confirmTopic();
        checkClientID();
        UnsubscribeMessage message = new UnsubscribeMessage(name);
        message.setTargetID(MetaHeader.SESSION);

        sendAndWaitReply(message);
    }

    /**
     * ANDs every consumer's acknowledgeConsumed result, and is true when there are no consumers.
     * With three consumers returning true, false and true it returns false. Because &= does not
     * short-circuit, each consumer is still acknowledged after a false, but a thrown JMSException
     * stops the loop and propagates.
     */
    boolean acknowledgeConsumers() throws JMSException {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2410_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2410_LEVEL, JeusMessage_JMS2._2410, this);
        }
        boolean transacted = isTransacted();
        boolean rdonly = true;
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            rdonly &= consumer.acknowledgeConsumed(transacted);
        }
        return rdonly;
    }

    /**
     * Unlike acknowledgeConsumers, failures are printed per consumer and recovery continues with
     * the rest.
     */
    void recoverConsumers() {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2411_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2411_LEVEL, JeusMessage_JMS2._2411, this);
        }
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            try {
                consumer.recoverConsumed();
            } catch (JMSException e) {
                e.printStackTrace();
            }
        }
    }

    void clearConsumers() {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2412_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS2._2412_LEVEL, JeusMessage_JMS2._2412, this);
        }
        MessageConsumerFacility[] consumers = getConsumerArray();
        for (MessageConsumerFacility consumer : consumers) {
            // Each consumer's consumed messages are cleared with false passed through.
            consumer.clearConsumed(false);
        }
    }

    AdminMessage createAdminMessage(byte opcode) {
        // The opcode becomes an admin message targeted at the session; it is built here, not sent.
        AdminMessage admin = MessageUtil.createAdminMessage(opcode);
        admin.setTargetID(MetaHeader.SESSION);

        return admin;
    }
    
    public boolean startMessageProcess() {
        // Returns true only for the caller that moves the flag from false to true; a second
        // concurrent caller gets false until endMessageProcess resets it.
        return messageProcessing.compareAndSet(false, true);
    }
    
    public boolean endMessageProcess() {
        return messageProcessing.compareAndSet(true, false);
    }
    
    public void stopMessageSender() {
    }
    
    /**
     * Subclasses hand back the received messages tied to the given destination name and consumer
     * ID.
     */
    abstract public List<ClientMessage> removeReceivedMessages(String destinationName, int consumerID);

    public int getTemporaryConsumerID() {
        // Draws from the decrementing sequence, so temporary consumer IDs move in the opposite
        // direction from producer IDs.
        return consumerSeq.getNextValue();
    }

    /**
     * Called by shutdown after finish-work handling and before the close message is sent.
     */
    abstract void preShutdown(boolean selfclose, AdminMessage closeMessage);

    protected MessageConsumerFacility[] getConsumerArray() {
        // A fresh zero-length array avoids copying when nothing is registered; callers iterate
        // this snapshot, not the live map.
        if (consumerList.isEmpty()) {
            return new MessageConsumerFacility[0];
        }
        return consumerList.values().toArray(new MessageConsumerFacility[consumerList.size()]);
    }

    public MessageProducerFacility[] getProducerArray() {
        if (producerList.isEmpty()) {
            return new MessageProducerFacility[0];
        }
        return producerList.values().toArray(new MessageProducerFacility[producerList.size()]);
    }

    /**
     * Deferred close queued by shutdown for XA participants; it keeps the original arguments and
     * the connection close message that was current when the close was requested.
     */
    private class ShutdownWork implements Runnable {
        private final boolean selfclose;
        private final AdminMessage sessionClose;
        private final LinkedAdminMessage connectionClose;

        private ShutdownWork(boolean selfclose, AdminMessage sessionClose, LinkedAdminMessage connectionClose) {
            this.selfclose = selfclose;
            this.sessionClose = sessionClose;
            this.connectionClose = connectionClose;
        }

        @Override
        public void run() {
            try {
                AbstractSession.this.shutdown(selfclose, sessionClose);
                if (!selfclose) {
                    AbstractSession.this.connection.shutdown(false, connectionClose);
                }
            } catch (JMSException e) {
                if(LogUtils.isLoggable(logger, JeusMessage_JMS2._2413_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS2._2413_LEVEL, JeusMessage_JMS2._2413, AbstractSession.this, e);
                }
            }
        }

        @Override
        public String toString() {
            // Names the work after its session in logs, including the finish-work queue that
            // doFinishWorks logs.
            return "SHUTDOWN " + AbstractSession.this;
        }
    }
}
