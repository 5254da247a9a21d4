/*
 * Implements a JMS producer whose ID comes from its session. createFacility announces the producer
 * to the broker and registers it with the session. Every public send overload funnels into one
 * private send, which checks the arguments, stamps the JMS header fields and hands the message to
 * the session. The delivery settings are kept per producer, and each accessor checks the closed
 * status first. Recovery replays the creation request marked as recovered, and closeFacility
 * unregisters the producer and tells the broker, waiting for a reply only when the producer closes
 * itself.
 */
package jeus.jms.client.facility.producer;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateProducerMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * A producer of a session. Its ID is chosen by the session and announced to the broker (op 10);
 * the messages it sends are addressed to it there (target 47). A producer made without a
 * destination names one on each send.
 */
public class JeusMessageProducer implements MessageProducerFacility, MessageProducer {
    protected static final JeusLogger logger = LogUtils.getLogger(JeusMessageProducer.class);

    protected final JeusSession session;
    private final DestinationIdentity destination;
    private final int producerID;
    /**
     * This status is created by the connection. The constructor marks it initiated, createFacility
     * marks it started and closeFacility marks it closed; once it is closed, checkClosed makes the
     * accessors and every send throw.
     */
    private final ClientFacilityStatus status;
    /**
     * Null until createFacility succeeds, so toString and getFacilityName return null before then.
     */
    private String producerName;

    private boolean disableMessageID;
    private boolean disableMessageTimestamp;
    /**
     * These defaults apply to the send overloads that take no explicit mode, priority or time to
     * live. deliveryDelay applies to every send.
     */
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private int priority = Message.DEFAULT_PRIORITY;
    private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
    private long deliveryDelay = Message.DEFAULT_DELIVERY_DELAY;

    public JeusMessageProducer(Session session, DestinationIdentity destination, int producerID) {
        // The cast throws ClassCastException when the session belongs to another provider.
        this.session = (JeusSession) session;
        this.destination = destination;
        this.producerID = producerID;
        this.status = ((JeusConnection) this.session.getConnection()).createClientFacilityStatus();
        status.setInitiated();
    }

    public void createFacility() throws JMSException {
        // If this request throws, the name is never built and the session never registers the
        // producer.
        session.sendAndWaitReply(getCreateProducerMessage(false));
        // For example, a session named S1 and producer ID 3 give the name S1.P3.
        producerName = session.getFacilityName() + ".P" + producerID;
        session.addedProducer(producerID, this);
        status.setStarted(false);
    }

    private AdminMessage getCreateProducerMessage(boolean recover) {
        // A producer made without a destination is announced with a null destination name.
        AdminMessage message = new CreateProducerMessage(destination == null ? null : destination.getLocalName(), producerID);
        // First creation and recovery differ only in this target byte and the recovered flag.
        message.setTargetID(recover ? (byte) 47 : (byte) 15);
        message.setProducerID(producerID);
        message.setRecovered(recover);
        return message;
    }

    public void recoverFacility(boolean recovered) throws JMSException {
        // When the caller reports the producer as already recovered, nothing is sent. Otherwise
        // the creation request is replayed, marked direct, and the reply is awaited.
        if (recovered)
            return;
        AdminMessage message = getCreateProducerMessage(true);
        message.setDirect(true);
        session.sendAndWaitReply(message);
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2191_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS2._2191_LEVEL, JeusMessage_JMS2._2191, this);
    }

    /**
     * These lifecycle hooks do nothing for a producer.
     */
    public void suspendFacility() throws JMSException {
    }

    public void resumeFacility() throws JMSException {
    }

    public void startFacility(boolean recover) throws JMSException {
    }

    public void stopFacility(boolean recover) throws JMSException {
    }

    public void waitFacility(boolean recover) throws JMSException {
    }

    /**
     * Returns the readiness it is given unchanged.
     */
    public boolean checkReconnect(boolean ready) {
        return ready;
    }

    public void closeFacility(boolean selfclose) throws JMSException {
        // Closing twice is a no-op. The status is set before the broker is told, so any later
        // accessor call or send fails at checkClosed even if the request below throws.
        if (status.isClosed())
            return;
        status.setClosed();
        session.removedProducer(producerID);
        AdminMessage close = createAdminMessage((byte) 6);
        // When the producer closes itself, it waits for the broker's reply. A close driven from
        // elsewhere only sends a notification and returns at once.
        if (selfclose)
            session.sendAndWaitReply(close);
        else
            session.sendNotifyMessage(close);
    }

    public void close() throws JMSException {
        closeFacility(true);
    }

    /**
     * Packets handed to a producer are ignored.
     */
    public void handleMessage(MessageContainer packet) throws JMSException {
    }

    public void handleException(MessageContainer packet, JMSException e) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2553_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS2._2553_LEVEL, JeusMessage_JMS2._2553, packet, this, e);
    }

    public int getFacilityID() {
        return producerID;
    }

    public String getFacilityName() {
        return producerName;
    }

    public boolean isClosed() {
        return status.isClosed();
    }

    public AdminMessage sendAdminMessage(AdminMessage message) throws JMSException {
        // Overwrites whatever target and producer ID the caller set, so the message is always
        // addressed to this producer.
        message.setTargetID(MetaHeader.PRODUCER);
        message.setProducerID(producerID);
        return session.sendAndWaitReply(message);
    }

    private AdminMessage createAdminMessage(byte opcode) {
        AdminMessage message = MessageUtil.createAdminMessage(opcode);
        message.setTargetID(MetaHeader.PRODUCER);
        message.setProducerID(producerID);
        return message;
    }

    public void setDisableMessageID(boolean value) throws JMSException {
        checkClosed();
        disableMessageID = value;
    }

    public boolean getDisableMessageID() throws JMSException {
        checkClosed();
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException {
        checkClosed();
        disableMessageTimestamp = value;
    }

    public boolean getDisableMessageTimestamp() throws JMSException {
        checkClosed();
        return disableMessageTimestamp;
    }

    public void setDeliveryMode(int deliveryMode) throws JMSException {
        checkClosed();
        // Only DeliveryMode.NON_PERSISTENT (1) and DeliveryMode.PERSISTENT (2) pass; any other
        // value, such as 0, throws with that value.
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3130, Integer.valueOf(deliveryMode));
        this.deliveryMode = deliveryMode;
    }

    public int getDeliveryMode() throws JMSException {
        checkClosed();
        return deliveryMode;
    }

    public void setPriority(int priority) throws JMSException {
        checkClosed();
        // Accepts 0 through 9 inclusive; 10 or -1 throws with the value that was given.
        if (priority < 0 || priority > 9)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3130, Integer.valueOf(priority));
        this.priority = priority;
    }

    public int getPriority() throws JMSException {
        checkClosed();
        return priority;
    }

    public void setTimeToLive(long timeToLive) throws JMSException {
        checkClosed();
        // Stored without a check; send later turns zero or a negative value into an expiration of
        // 0.
        this.timeToLive = timeToLive;
    }

    public long getTimeToLive() throws JMSException {
        checkClosed();
        return timeToLive;
    }

    public void setDeliveryDelay(long deliveryDelay) throws JMSException {
        checkClosed();
        // Stored as given; send applies the delay only when it is positive.
        this.deliveryDelay = deliveryDelay;
    }

    public long getDeliveryDelay() throws JMSException {
        checkClosed();
        return deliveryDelay;
    }

    public Destination getDestination() throws JMSException {
        checkClosed();
        // Null for a producer made without a destination.
        return destination;
    }

    public void send(Message message) throws JMSException {
        // The overloads that name no destination pass the producer's own destination with named
        // set to false.
        send(destination, message, deliveryMode, priority, timeToLive, null, false);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, null, false);
    }

    public void send(Destination destination, Message message) throws JMSException {
        // The overloads that name a destination but take no settings use this producer's current
        // mode, priority and time to live.
        send(destination, message, deliveryMode, priority, timeToLive, null, true);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, null, true);
    }

    public void send(Message message, CompletionListener listener) throws JMSException {
        // The overloads that take a listener reject a null listener before any other check runs.
        send(destination, message, deliveryMode, priority, timeToLive, checkListener(listener), false);
    }

    public void send(Message message, int deliveryMode, int priority, long timeToLive, CompletionListener listener) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, checkListener(listener), false);
    }

    public void send(Destination destination, Message message, CompletionListener listener) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, checkListener(listener), true);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive,
            CompletionListener listener) throws JMSException {
        send(destination, message, deliveryMode, priority, timeToLive, checkListener(listener), true);
    }

    private CompletionListener checkListener(CompletionListener listener) throws JMSException {
        if (listener == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4206);
        return listener;
    }

    /**
     * Fills the header and hands the message to the session, which sends it now or with its
     * transaction. With a listener the send completes asynchronously.
     *
     * @param named whether the caller named the destination, which only a producer made without
     *              one may do
     */
    private void send(Destination target, Message message, int deliveryMode, int priority, long timeToLive,
            CompletionListener listener, boolean named) throws JMSException {
        checkClosed();
        // A send must name a destination exactly when the producer has none. For a producer bound
        // to Q, send(dest, msg) has named=true and destination==null false, so it throws. For a
        // producer without a destination, send(msg) has false against true, so it also throws.
        if (named != (this.destination == null))
            throw new UnsupportedOperationException("the producer " + (named ? "has" : "has no") + " destination: " + this.destination);
        // A null target can reach this check only through a send that names a destination, because
        // a send that names none on a producer without a destination has already failed above.
        if (target == null)
            throw new InvalidDestinationException("no destination is given");
        // Destinations not implemented by this provider are rejected here, and messages of another
        // provider just below.
        if (!(target instanceof DestinationIdentity))
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3127, target, 3);
        if (!(message instanceof ClientMessage))
            throw new MessageFormatException("the message is not of this provider: " + message);

        ClientMessage clientMessage = (ClientMessage) message;
        // A single clock reading is taken; when timestamps are disabled, 0 is stored in its place.
        long now = System.currentTimeMillis();
        clientMessage.setJMSDestination(target);
        clientMessage.setJMSDeliveryMode(deliveryMode);
        clientMessage.setJMSPriority(priority);
        clientMessage.setJMSTimestamp(disableMessageTimestamp ? 0 : now);
        // The time to live itself is written as the expiration, and a value of zero or less
        // becomes 0.
        clientMessage.setJMSExpiration(timeToLive > 0 ? timeToLive : 0);
        // A delay of zero or less leaves the message's scheduled time as it was.
        // checkScheduledTime and checkAutoCompaction run either way.
        if (deliveryDelay > 0)
            clientMessage.setScheduledTime(deliveryDelay);
        clientMessage.checkScheduledTime();
        clientMessage.checkAutoCompaction();
        // The message is addressed to this producer, the same way sendAdminMessage addresses admin
        // messages.
        clientMessage.setTargetID(MetaHeader.PRODUCER);
        clientMessage.setProducerID(producerID);

        // With no listener the plain session call is used; with a listener the session takes it
        // and completes the send with it.
        if (listener == null)
            session.producedMessage(clientMessage);
        else
            session.producedMessage(clientMessage, listener);
    }

    /**
     * Called by every setter, every getter, getDestination and every send. getFacilityID,
     * getFacilityName, isClosed and toString still work after close.
     */
    private void checkClosed() throws JMSException {
        if (status.isClosed())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4271, 1);
    }

    public String toString() {
        return producerName;
    }
}
