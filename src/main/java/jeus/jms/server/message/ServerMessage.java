/*
 * Server-side JMS message that adds broker state to the client message data: a content handler for
 * the body, a MessageStatus whose current value tracks the lifecycle, the owning destination
 * manager, expiration and scheduling tasks, and a set of per-subscription copies. It is built from
 * a network packet whose header is parsed up front, from a local ClientMessage, or from a store
 * record during recovery, and each path installs its own content handler. Shallow copies,
 * SubscriptionMessage among them, share the handler, status, header, properties and subscription
 * set with the original, so changes through one are seen by all. Lifecycle events go through
 * onMessageEvent, which forwards most to the destination manager, routes recovery removals to a
 * dead letter destination and drives scheduled delivery and expiration through ScheduledExecutor.
 */
package jeus.jms.server.message;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.JMSEnvironmentValues;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.UserMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.MessageStoreReference;
import jeus.jms.server.store.PersistenceStoreData;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;

/**
 * Instances are ordered by their store id through compareTo, and they act as persistence data
 * whose content and store reference both come from the content handler.
 */
public class ServerMessage extends UserMessage implements PersistenceStoreData<MessageStoreReference>, Comparable<ServerMessage> {
    private static final JeusLogger logger = LogUtils.getLogger(ServerMessage.class);

    public static final int MAGIC_NUMBER = 376006416;

    public static final int DEAD_LETTER_MAGIC_NUMBER = 375969110;

    /**
     * Stays -1 until an id is assigned, and toString prints "Mx" in its place.
     */
    private transient long id = -1L;

    private transient MessageStatus messageStatus;
    private GlobalOrderStatus globalOrderStatus;

    /**
     * Receives message events, memory-usage changes and the high-mark check used when the content
     * is stored; setDestinationManager must run before those paths.
     */
    private transient DestinationManager destinationManager;

    // Cancelled when the message's resources are cleared or the message is reset.
    private transient MessageEventTask expirationTask;
    private transient MessageEventTask scheduleTask;

    /**
     * Supplies the body in every form the broker needs (local copy, remote buffer, store buffer),
     * and length and store reference as well; most methods below delegate to it.
     */
    private transient MessageContentHandler contentHandler;

    /**
     * The producer that handles this message while the produce pipeline stores and produces it.
     */
    private transient MessageHandler messageHandler;
    private transient boolean batchProduceEnable;
    // received from another broker of the cluster, which has already sent it to the others
    private transient boolean clusterReceived;

    private static ServerMessageEventListener serverMessageEventListener;
    public static ServerMessageEventListener getServerMessageEventListener() {
        return serverMessageEventListener;
    }
    static {
        String listenerName = JeusJMSProperties.SERVER_MESSAGE_EVENT_LISTENER;
        if (listenerName != null) {
            try {
                serverMessageEventListener = (ServerMessageEventListener) Class.forName(listenerName).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // length of the header read from the packet
    private transient int headerLength = -1;

    // The previous message that this message overwrites; a reference is held to it
    // until it is released by clearOverwritingMessage().
    private transient ServerMessage overwritingMessage;

    /**
     * The TreeSet compares by subscription manager id, so it holds at most one entry per
     * subscription manager, and the synchronized wrapper makes each single call thread-safe.
     */
    private transient Set<SubscriptionMessage> subscriptionMessages = Collections.synchronizedSet(
            new TreeSet<>(new SubscriptionMessageComparator())
    );

    /**
     * Orders by subscription manager id, for example ids 3 and 7 give -1; equal ids compare as 0,
     * so the set treats them as the same entry.
     */
    private static class SubscriptionMessageComparator implements Comparator<SubscriptionMessage> {
        @Override
        public int compare(SubscriptionMessage o1, SubscriptionMessage o2) {
            long id1 = o1.getSubscriptionManager().getId();
            long id2 = o2.getSubscriptionManager().getId();
            return id1 < id2 ? -1 : (id1 > id2 ? 1 : 0);
        }
    }

    /**
     * Builds a message from a packet received over the network, and the packet must have its
     * header at its current position.
     */
    public ServerMessage(MetaHeader metaHeader, Buffer packet) throws IOException {
        super(metaHeader);
        // The header is read first, then the buffer is reset to its marked position.
        packet.mark();
        try {
            DataInputStream in = new DataInputStream(new BufferInputStream(packet));
            readHeader(in);
            in.close();
        } finally {
            // Runs in finally, so headerLength holds the buffer position reached even when reading
            // the header fails, and the reset hands the content handler the packet from its start.
            headerLength = packet.position();
            packet.reset();
        }
        contentHandler = new RemoteMessageContentHandler(packet);
        messageStatus = new MessageStatus(false);
        messageStatus.setMessage(this);
    }

    /**
     * Shares the client message's header and properties objects and keeps the client message
     * itself as the local content.
     */
    public ServerMessage(ClientMessage message) {
        super(message.getMetaHeader());
        msgHeader = message.getHeader();
        messageID = message.getMessageID();
        properties = message.getProperties();

        contentHandler = new LocalMessageContentHandler(message);

        messageStatus = new MessageStatus(true);
        messageStatus.setMessage(this);
    }

    /**
     * Rebuilds a message from a store record: the handler gets the store reference and length, not
     * a body, and the message starts out marked recovered and persisted.
     */
    public ServerMessage(byte msgType, long id, DataInput dataInput, MessageStoreReference reference, int length)
            throws IOException {
        super(new MetaHeader(msgType), false);

        this.id = id;
        readHeader(dataInput);

        // Reset the message ID status of a recovered message.
        messageID.setStatus((byte) 0);

        contentHandler = new RecoveredMessageContentHandler(reference, length);

        messageStatus = new MessageStatus(false);
        messageStatus.setMessage(this);
        setRecovered(true);
        setPersisted(true);
    }

    /**
     * Leaves the content handler and status null; getShallowCopy and the SubscriptionMessage
     * constructors fill them right away through shallowCopy.
     */
    public ServerMessage(MetaHeader metaHeader) {
        super(metaHeader);
    }

    /**
     * Any failure of the handler is reported as a MessageFormatException that carries only the
     * original message text.
     */
    public void init() throws JMSException {
        try {
            contentHandler.init(this);
        } catch(Exception e) {
            throw new MessageFormatException(e.getMessage());
        }
    }

    /**
     * Every exception from the handler is caught and dropped, so this method never throws.
     */
    public void reconstructBuffer() {
        try {
            contentHandler.reconstructBuffer(this);
        } catch(Exception ignore) {}
    }

    public int getLength() {
        return contentHandler.getLength();
    }

    /**
     * Without a store reference, the global message store of PersistenceStoreManager is returned.
     */
    public MessageStore getStore() {
        if (contentHandler.getStoreReference() == null)
            return PersistenceStoreManager.getInstance().getMessageStore();
        else
            return contentHandler.getStoreReference().getStore();
    }

    public void weakenContent() {
        contentHandler.weakenContent();
    }

    public MessageStatus getStatus() {
        return messageStatus;
    }

    /**
     * Binds the status back to this message, because status and message refer to each other.
     */
    public void setStatus(MessageStatus status) {
        messageStatus = status;
        messageStatus.setMessage(this);
    }

    // The copy shares the content handler, status and other resources with this message.
    public ServerMessage getShallowCopy() {
        ServerMessage msgClone = new ServerMessage(metaHeader.getClone());
        shallowCopy(msgClone);
        return msgClone;
    }

    // Copy the content of the current message to the target message
    public void shallowCopy(ServerMessage msgClone) {
        // The message ID is cloned, while header, properties, handler, status, destination
        // manager, expiration task and subscription set are shared by reference; the schedule
        // task, overwritten message, producer handler and cluster flags are not copied.
        msgClone.messageID = messageID.getClone();
        msgClone.msgHeader = msgHeader;

        msgClone.properties = properties;
        msgClone.contentHandler = contentHandler;
        msgClone.messageStatus = messageStatus;
        msgClone.destinationManager = destinationManager;
        msgClone.expirationTask = expirationTask;

        msgClone.id = id;
        msgClone.redeliveryLimit = redeliveryLimit;
        msgClone.subscriptionMessages = subscriptionMessages;

        msgClone.globalOrderKey = globalOrderKey;
        msgClone.globalOrderStatus = globalOrderStatus;

        msgClone.deliveryCount = deliveryCount;
        msgClone.headerLength = headerLength;

        // The copy does not keep the producer ID.
        msgClone.setProducerID(-1);
    }

    public ClientMessage getClientMessageCopy() throws IOException {
        return contentHandler.getContentForLocal(metaHeader);
    }

    /**
     * A readable copy has its body and properties read-only, as a received message has.
     */
    public ClientMessage getClientMessageCopy(boolean readable) throws IOException {
        ClientMessage message = getClientMessageCopy();
        if (readable)
            message.prepareMessage();
        return message;
    }

    /**
     * The memory decrease uses the handler's length, so it must run before clearContent empties
     * the handler; the subscription set is shared with shallow copies and is emptied for all of
     * them.
     */
    public void clearResource(boolean clearContent) {
        cancelExpirationTask();
        cancelScheduleTask();
        if (destinationManager != null)
            destinationManager.decreaseMemoryUsage(contentHandler.getLength());
        subscriptionMessages.clear();

        if (clearContent)
            clearContent();
    }

    /**
     * Prepares the message to be stored and sent again: pending tasks are cancelled, the persisted
     * flag is cleared and the JMS timestamp is set to now.
     */
    public void reset() {
        cancelExpirationTask();
        cancelScheduleTask();

        setPersisted(false);
        setJMSTimestamp(System.currentTimeMillis());
        setJMSExpiration(getTimeToLive());
    }

    public void clearResource() {
        clearResource(true);
    }

    @Override
    public void onReconnect(JMSEntry entry) {
        setIgnored(true);
    }

    /**
     * The file path is resolved against the server file-message directory, and the file is deleted
     * only if its canonical path lies inside that directory, so a name such as "../x" that leaves
     * the directory is left alone.
     */
    private void clearContent() {

        // delete the file of a file message (type 70) when configured to do so
        if (JeusJMSProperties.REMOVE_FILE_AFTER_ON_MESSAGE && metaHeader.getMessageType() == 70) {
            try {
                ClientMessage msg = getClientMessageCopy();
                if (msg instanceof FileMessageImpl) {
                    String fileName = ((FileMessageImpl) msg).getTargetFileName(true);
                    File baseDir = new File(JMSEnvironmentValues.getServerFileMsgDir(), "");
                    File file = new File(JMSEnvironmentValues.getServerFileMsgDir(), fileName);
                    if (isWithinDirectory(baseDir, file) && file.exists()) {
                        file.delete();
                        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7222_LEVEL))
                            LogUtils.log(logger, JeusMessage_JMS5._7222_LEVEL, JeusMessage_JMS5._7222, msg);
                    }
                }
            } catch (Exception e) {
                // A failure while locating or deleting the file is only logged, and the handler is
                // cleared regardless.
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7223_LEVEL))
                    LogUtils.log(logger, JeusMessage_JMS5._7223_LEVEL, JeusMessage_JMS5._7223, this, e);
            }
        }
        contentHandler.clear();
    }

    /**
     * Walks up the canonical parents of the file and compares each with the canonical base; for
     * base /d and file /d/a/b.txt the walk checks /d/a, then /d, and returns true, and the base
     * itself does not count as inside.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        File canonicalBase = baseDir.getCanonicalFile();
        for (File f = file.getCanonicalFile().getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(canonicalBase))
                return true;
        }
        return false;
    }

    @Override
    public void recoverContents() {
        setSent(false);
        setJMSRedelivered(true);
    }

    public String toString() {
        return messageStatus + ":" + ((id == -1L) ? "Mx" : String.valueOf(id)) + super.toString();
    }

    public String dumpString() {
        StringBuilder buf = new StringBuilder(super.dumpString());
        buf.append(" + ServerMessage[status=");
        buf.append(messageStatus);
        buf.append(",handle=");
        buf.append(contentHandler);
        buf.append("]");
        return buf.toString();
    }

    /**
     * When the client copy says its body must be shortened, getBody gets false and the view is
     * flagged as shortened; otherwise getBody gets true.
     */
    public void setMessageBodyInView(MessageView view) throws IOException {
        ClientMessage clientMessage = contentHandler.getContentForLocal(metaHeader);
        boolean isShortened = clientMessage.needToShortenBody();
        view.setMessageBody(clientMessage.getBody(!isShortened));
        view.setShortened(isShortened);
    }

    /**
     * Synchronized on the message, so two threads cannot build remote buffers from the handler at
     * the same time; an IOException is logged and rethrown.
     */
    public synchronized IntermediateSendMessage getWritableMessage(boolean nio) throws IOException {
        try {
            Buffer buffer = contentHandler.getContentForRemote();
            return new IntermediateSendMessage(buffer, this);
        } catch (IOException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7224_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS5._7224_LEVEL, JeusMessage_JMS5._7224, contentHandler, e);
            throw e;
        }
    }

    // Message State
    // Status Update Method
    public void setArrived() {
        // Status values used by this class: 16 arrived, 32 received from the cluster, 48
        // cluster-transmitted, 64 distributed, 80 expired, 96 completed; each check compares
        // messageStatus' current value, which shallow copies share.
        messageStatus.setCurrent((short) 16);
    }

    public boolean isArrived() {
        return messageStatus.getCurrent() == 16;
    }

    public void setReceived() {
        messageStatus.setCurrent((short) 32);
        clusterReceived = true;
    }

    public boolean isClusterReceived() {
        return clusterReceived;
    }

    /**
     * A message received from another broker (32) whose sender confirmed the transmission counts
     * as arrived here.
     */
    public void setReceivedConfirm() {
        // Sets the same 16 that setArrived sets, so isArrived then returns true.
        messageStatus.setCurrent((short) 16);
    }

    public void setClusterTransmitted() {
        messageStatus.setCurrent((short) 48);
    }

    /**
     * Whether the receiving side may handle this message on its event loop; a produced message is
     * handled by the internal executor.
     */
    public boolean isEventDrivenEnabled() {
        return false;
    }

    public boolean isDistributed() {
        return messageStatus.getCurrent() == 64;
    }

    public void setDistributed(boolean distributed) {
        // Passing false returns the message to 16, the value isArrived checks.
        messageStatus.setCurrent(distributed ? (short) 64 : (short) 16);
    }

    public boolean isCompleted() {
        return messageStatus.getCurrent() == 96;
    }

    public void setCompleted() {
        messageStatus.setCurrent((short) 96);
    }

    public void incrementReference() {
        messageStatus.increaseReferenceCount();
    }

    /**
     * True only when the count returned after decrementing is zero and the status is 64; with a
     * count of 2 the first call gives false, and the second gives true if the message is
     * distributed.
     */
    public boolean decreaseReference() {
        return (messageStatus.decreaseReferenceCount() == 0) && isDistributed();
    }

    /**
     * Same test as decreaseReference, but the count is not changed.
     */
    public boolean checkReference() {
        return (messageStatus.getReferenceCount() == 0) && isDistributed();
    }

    public long getQueuedTime() {
        return messageStatus.getQueuedTime();
    }

    public void setQueuedTime(long queuedTime) {
        messageStatus.setQueuedTime(queuedTime);
    }

    public void setOverwritingMessage(ServerMessage previousMessage) {
        overwritingMessage = previousMessage;
    }

    public ServerMessage getOverwritingMessage() {
        return overwritingMessage;
    }

    public boolean isOverwriting() {
        return overwritingMessage != null;
    }

    public void clearOverwritingMessage() {
        // The previous message must be set; its resources and content are cleared before the
        // reference is dropped.
        overwritingMessage.clearResource(true);
        overwritingMessage = null;
    }

    /**
     * Schedules at most one expiration task at a time; the delay is the expiration minus now, so
     * an expiration 5000 ms ahead fires EXPIRED_BY_SCHEDULER after 5000 ms.
     */
    public void runExpirationTask() {
        if (isExpire() && expirationTask == null) {
            expirationTask = new MessageEventTask(this, MessageEvent.EXPIRED_BY_SCHEDULER);
            ScheduledExecutor.getInstance().schedule(expirationTask,
                    getExpiration() - System.currentTimeMillis());
        }
    }

    public boolean isExpired() {
        return messageStatus.getCurrent() == 80;
    }

    @Override
    public Buffer getContentForStore() throws IOException {
        return contentHandler.getContentForStore();
    }

    @Override
    public void setStoreReference(MessageStoreReference reference) {
        // A message built by the header-only constructor has no handler until shallowCopy fills
        // it, and then the call does nothing.
        if (contentHandler == null)
            return;

        contentHandler.setStoreReference(reference);

        if (reference != null) {
            // The destination manager must be set here, and its high-mark state is passed to the
            // handler when the content is softened.
            contentHandler.softenContent(destinationManager.exceedHighMark());
            setPersisted(true);
        } else {
            setPersisted(false);
        }
    }

    public void setDestinationManager(DestinationManager destinationManager) {
        this.destinationManager = destinationManager;
        // Keeps the header's destination in step with the manager, and clears it when the manager
        // is null.
        if (msgHeader != null)
            msgHeader.setDestination((destinationManager == null) ? null : destinationManager.getDestination());
    }

    public void updateMessageContentsForMove(DestinationManager destinationManager) throws JMSException {
        try {
            // The handler is replaced by its own shallow copy first, so updateContent works on a
            // handler that only this message references and not on the one shared with copies.
            contentHandler = contentHandler.getShallowCopy();
            contentHandler.updateContent(this, destinationManager);
        } catch (IOException e) {
            throw new JMSException(e.getMessage());
        }
    }

    public MessageStoreReference getStoreReference() {
        return contentHandler.getStoreReference();
    }

    void cancelExpirationTask() {
        try {
            if (expirationTask != null)
                expirationTask.cancel();
        } finally {
            // The field is nulled even if cancel throws, so runExpirationTask can schedule a new
            // task afterwards.
            expirationTask = null;
        }
    }

    void cancelScheduleTask() {
        try {
            // The header must be set; its scheduled flag is cleared before the task is cancelled,
            // and the header is shared with shallow copies.
            msgHeader.setScheduled(false);
            if (scheduleTask != null)
                scheduleTask.cancel();
        } finally {
            scheduleTask = null;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        // Keeps the global order status id equal to the message id when that status already
        // exists.
        if (globalOrderStatus != null)
            globalOrderStatus.setId(id);
    }

    public GlobalOrderStatus getGlobalOrderStatus() {
        return globalOrderStatus;
    }

    public void setGlobalOrderStatus(GlobalOrderStatus globalOrderStatus) {
        this.globalOrderStatus = globalOrderStatus;
    }

    public VectorClock getGlobalOrderClock() {
        return (globalOrderStatus == null) ? null : globalOrderStatus.getClock();
    }

    public void setGlobalOrderClock(VectorClock globalOrderClock) {
        if (globalOrderClock == null)
            return;
        // The status is created on first use with the current id; a later setId carries the new id
        // over to it.
        if (globalOrderStatus == null)
            globalOrderStatus = new GlobalOrderStatus(id);
        globalOrderStatus.setClock(globalOrderClock);
    }

    public boolean isGlobalOrderReadyToDistribute() {
        return (globalOrderStatus == null) ? false : globalOrderStatus.isReadyToDistribute();
    }

    public void setGlobalOrderReadyToDistribute() {
        if (globalOrderStatus == null)
            globalOrderStatus = new GlobalOrderStatus(id);
        globalOrderStatus.setReadyToDistribute();
    }

    public DestinationManager getDestinationManager() {
        return destinationManager;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Set when the message is produced in a batch of the produce pipeline.
     */
    public void setBatchProduceEnable(boolean batchProduceEnable) {
        this.batchProduceEnable = batchProduceEnable;
    }

    /**
     * The pipeline could not produce the message: its producer answers the sender with the
     * failure.
     */
    public void failed(Throwable cause) {
        // A JMSException is passed as is, and any other cause is wrapped; the message handler must
        // already be set.
        JMSException e = (cause instanceof JMSException) ? (JMSException) cause
                : JMSExceptionFactory.createJMSException(JeusMessage_JMS._4246, cause);
        messageHandler.handleException(this, e);
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public boolean addSubscriptionMessage(SubscriptionMessage message) {
        // Returns false when an entry for the same subscription manager id is already present, as
        // the comparator decides.
        return !subscriptionMessages.contains(message) && subscriptionMessages.add(message);
    }

    public void removeSubscriptionMessage(SubscriptionMessage message) {
        subscriptionMessages.remove(message);
    }

    public List<SubscriptionMessage> getSubscriptionMessages() {
        // Returns a snapshot in ascending subscription manager id order, so later changes to the
        // set do not show in it.
        return Collections.unmodifiableList(new ArrayList<SubscriptionMessage>(subscriptionMessages));
    }

    public void onMessageEvent(MessageEvent event) {

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7221_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7221_LEVEL, JeusMessage_JMS5._7221, new Object[] { event, this });

        ServerMessageEventListener eventListener = getServerMessageEventListener();

        // Other events are ignored here.
        switch (event) {
            case ARRIVED:
            case RECEIVED:
            case TRANSMITTED:
            case UOW_GATHERED:
            case DISTRIBUTED:
            case UNDISTRIBUTED:
            case LOCAL_UNDISTRIBUTED:
            case COMPLETED:
            case POISONED:
            case REMOVED:
                // Lifecycle events are passed unchanged to the destination manager, which must be
                // set.
                destinationManager.onMessageEvent(this, event);
                break;
            case RECOVERY_REMOVED:
                // hand the message to the destination's dead letter destination, or the default dead letter queue
                JeusDestination destination = (JeusDestination) msgHeader.getDestination().getDestination();
                DestinationManager manager;
                try {
                    String dlqName = destination.getDeadLetterDestinationName();
                    // Uses the destination's own dead letter destination when one is named; a
                    // failed lookup falls back to the default dead letter queue.
                    if (dlqName != null)
                        manager = DestinationUtil.getDestinationManager(dlqName);
                    else
                        manager = DestinationUtil.getDeadLetterQueue();
                } catch (JMSException t) {
                    manager = DestinationUtil.getDeadLetterQueue();
                }
                manager.handleDeadLetter(this);
                break;
            case SCHEDULING:
                if (eventListener != null) {
                    eventListener.onBeforeSchedule(this);
                }
                // The task carries a shallow copy, so SCHEDULED later runs on the copy, which
                // shares the header, status and destination manager with this message; the delay
                // is the scheduled time minus now.
                ServerMessage message = getShallowCopy();
                scheduleTask = new MessageEventTask(message, MessageEvent.SCHEDULED);
                ScheduledExecutor.getInstance().schedule(
                        scheduleTask, message.getScheduledTime() - System.currentTimeMillis());
                break;
            case SCHEDULED:
                // Clears the scheduled flag in the shared header before the destination manager
                // sees the message again.
                cancelScheduleTask();
                destinationManager.onMessageEvent(this, event);
                if (eventListener != null) {
                    eventListener.onAfterSchedule(this);
                }
                break;
            case EXPIRED_BY_SCHEDULER:
                cancelScheduleTask();
                // Sets 80, which isExpired checks, before the destination manager gets the event
                // as EXPIRED rather than EXPIRED_BY_SCHEDULER.
                messageStatus.setCurrent((short) 80);
                destinationManager.onMessageEvent(this, MessageEvent.EXPIRED);
                break;
            default:
                break;
        }
    }

    // orders messages by id
    @Override
    public int compareTo(ServerMessage o) {
        // Compares the ids directly instead of subtracting them, so large ids cannot overflow; for
        // ids 3 and 7 the result is -1.
        return (id < o.getId()) ? -1 : ((id > o.getId()) ? 1 : 0);
    }
}
