/*
 * Client-side JMS message base that frames the body on the wire, optionally deflating it, binds a
 * received message to its session, acknowledge manager and listener for delivery, and converts to
 * and from the XML binding types used for export and import. writeBody and readBody wrap the
 * subclass's marshal and unmarshal with a compression flag and, when compressed, the raw and
 * compressed lengths. Before delivery, setExecutionContext, setExecutionSession and
 * setMessageListener must be called. After that, onMessage, consuming, consumed, acknowledge and
 * runtimeException reach the ack manager or session, and all but onMessage return early for
 * temporary destinations. Recovery and reconnect mark messages ignored or give them fresh IDs.
 */
package jeus.jms.common.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.io.buffer.Buffer;
import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.session.SessionFacility;
import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.AcknowledgeManager;
import jeus.jms.common.util.JMSByteArrayOutputStream;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.manager.DestinationUtil;
import jeus.util.ExecutionContext;
import jeus.xml.binding.jeusDD.JmsEntryType;
import jeus.xml.binding.jeusDD.JmsMessageHeaderType;
import jeus.xml.binding.jeusDD.JmsMessageType;
import jeus.xml.binding.jeusDD.JmsPropertiesType;

/**
 * Subclasses supply the body format through marshal/unmarshal, the body text for display, and
 * clone.
 */
public abstract class ClientMessage extends UserMessage implements Cloneable {

    /**
     * Per-delivery state is transient, so none of it survives serialization; session is only read
     * by acknowledge and stays null until setExecutionSession is called.
     */
    private transient SessionFacility session;

    /**
     * Read by consuming, onMessage, consumed and runtimeException, so it must be set before any of
     * them runs on a non-temporary destination.
     */
    private transient AcknowledgeManager ackManager;

    /**
     * onMessage calls this listener and, outside an MDB context, uses its class loader as the
     * thread context loader during the call.
     */
    private transient MessageListener listener;

    private transient boolean returnBack = false;

    public ClientMessage(byte type) {
        super(type);
    }

    public ClientMessage(MetaHeader metaHeader) {
        super(metaHeader);
    }

    /**
     * Replaces the meta header with a fresh one that keeps only the message type, so every other
     * meta flag is dropped.
     */
    public void resetMetaHeader() {
        metaHeader = new MetaHeader(metaHeader.getMessageType());
    }

    /**
     * An explicit user choice or a disabled global switch leaves the flag untouched; otherwise
     * compression is on exactly when the estimate exceeds the threshold, e.g. an estimate of 10000
     * against a threshold of 5000 turns it on.
     */
    public void checkAutoCompaction() {
        if (userCompaction() || !JMSServerEntry.USE_COMPRESS)
            return;
        long estimated = getEstimatedLength();
        setCompress(estimated > JMSServerEntry.COMPRESS_THRESHOLD);
    }

    /**
     * The base reports 0; subclasses that override it supply the size checkAutoCompaction
     * compares.
     */
    public long getEstimatedLength() {
        return 0;
    }

    /**
     * Turns a relative schedule into an absolute time by adding the send timestamp, e.g. offset
     * 5000 plus timestamp T gives T+5000; calling it twice would add the timestamp twice.
     */
    public void checkScheduledTime() {
        if (isScheduled())
            setScheduledTime(getScheduledTime() + getJMSTimestamp());
    }

    /**
     * Wire format: a boolean flag, then either the marshalled body directly, or the raw length,
     * the compressed length and the deflated bytes; readBody reads the same fields in the same
     * order.
     */
    public final void writeBody(DataOutput out) throws IOException {
        out.writeBoolean(compress);
        if (compress) {
            // The body is marshalled into memory first because the deflater needs it as one array;
            // the backing buffer can be larger than the data, so only getValidBytesCount bytes are
            // fed in.
            JMSByteArrayOutputStream bos = new JMSByteArrayOutputStream(1024);
            DataOutputStream dos = new DataOutputStream(bos);
            marshal(dos);

            byte[] input = bos.getBuffer();
            int length = bos.getValidBytesCount();
            // Starting 256 bytes above the raw length leaves room for data that does not shrink;
            // the buffer doubles whenever it fills.
            byte[] output = new byte[length + 256];
            int compressed = 0;

            Deflater deflater = new Deflater();
            deflater.setInput(input, 0, length);
            // Feeds all input; doubling a full buffer before each call keeps deflate from being
            // handed zero space, e.g. a full 1280-byte buffer grows to 2560.
            do {
                if (compressed == output.length)
                    output = Arrays.copyOf(output, output.length * 2);
                compressed += deflater.deflate(output, compressed, output.length - compressed);
            } while (!deflater.needsInput());

            // finish plus the drain loop emits the buffered tail and end marker; without them the
            // stream is cut short and readBody's inflater never reaches finished.
            deflater.finish();
            do {
                if (compressed == output.length)
                    output = Arrays.copyOf(output, output.length * 2);
                compressed += deflater.deflate(output, compressed, output.length - compressed);
            } while (!deflater.finished());
            // Releases the deflater's native memory.
            deflater.end();

            out.writeInt(length);
            out.writeInt(compressed);
            out.write(output, 0, compressed);
        } else {
            marshal(out);
        }
    }

    public final void readBody(DataInput in) throws IOException {
        compress = in.readBoolean();
        if (compress) {
            int org = in.readInt();
            int cur = in.readInt();
            // Negative lengths are rejected before anything is allocated.
            if (org < 0 || cur < 0)
                throw new IOException("invalid compressed body length: " + org + ", " + cur);
            // Consumes exactly the compressed length from the stream, so the next field read after
            // the body starts in the right place.
            byte[] input = readCompressedBytes(in, cur);
            // the output grows only as far as the data actually inflates
            ByteArrayOutputStream inflated = new ByteArrayOutputStream(Math.min(org, 4096));
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(input);
                byte[] chunk = new byte[4096];
                // Inflates 4096 bytes at a time until the end marker of the deflate stream is
                // reached.
                while (!inflater.finished()) {
                    int uncompressed;
                    try {
                        uncompressed = inflater.inflate(chunk, 0, chunk.length);
                    } catch (DataFormatException dataFormatException) {
                        throw new IOException(dataFormatException.getMessage());
                    }
                    // Zero output while the inflater wants more input or a dictionary means the
                    // stream ended early; without this check the loop would spin forever.
                    if (uncompressed == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                        throw new IOException("incomplete compressed body");
                    inflated.write(chunk, 0, uncompressed);
                }
            } finally {
                // Runs even when inflation fails, so the inflater's native memory is always
                // released.
                inflater.end();
            }
            in = new DataInputStream(new ByteArrayInputStream(inflated.toByteArray()));
        }

        // Reads from the inflated copy when the body was compressed, otherwise straight from the
        // caller's input.
        unmarshal(in);
    }

    /**
     * Reads in chunks of at most 4096 bytes so memory grows with bytes actually present, not the
     * claimed length; e.g. 10000 reads 4096, 4096, then 1808, and 0 returns an empty array.
     */
    private static byte[] readCompressedBytes(DataInput in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Must write exactly what unmarshal reads back.
     */
    abstract void marshal(DataOutput out) throws IOException;

    abstract void unmarshal(DataInput in) throws IOException;

    /**
     * Saves the contents first, then makes body and properties read-only the way a received
     * message is.
     */
    public void prepareMessage() {
        backupContents();

        setReadOnlyBody(true);
        setReadOnlyProperty(true);
    }

    /**
     * Readable, the message is prepared for reading as a received one is.
     */
    public void setReadable(boolean readable) {
        // False just defers to the superclass; true prepares the message and rewinds a
        // BytesMessage so reads start at byte 0, ignoring a failed reset.
        if (!readable) {
            super.setReadable(false);
            return;
        }
        prepareMessage();
        if (this instanceof BytesMessage) {
            try {
                ((BytesMessage) this).reset();
            } catch (JMSException ignore) {
            }
        }
    }

    /**
     * Despite the name, this stores the acknowledge manager used for delivery callbacks.
     */
    public void setExecutionContext(AcknowledgeManager handler) {
        ackManager = handler;
    }

    public void setExecutionSession(SessionFacility aSession) {
        session = aSession;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Temporary destinations skip acknowledgement; otherwise the ID is marked consumed before the
     * ack manager is told.
     */
    public void consuming(int ackmode) {
        if (this.getDestination().isTemporary())
            return;
        messageID.setConsumed(true);
        ackManager.messageConsuming(ackmode, this);
    }

    /**
     * The ack manager is notified before the listener runs. MDB context is detected by popping the
     * current execution context and pushing it back in finally, so the context stack is left
     * unchanged.
     */
    public void onMessage() {
        ackManager.onMessage(listener, this);
        boolean onMDB = false;
        // determine whether the current thread is running in MDB context
        ExecutionContext executionContext = ExecutionContext.pop();
        if (executionContext != null) {
            try {
                // A value of EJBModuleDeployer under this key marks the thread as running inside
                // an MDB.
                Object moduleDeployer = executionContext.get("jeus.container.execution-module");
                if (moduleDeployer != null
                        && moduleDeployer instanceof EJBModuleDeployer) {
                    // current thread is running in MDB context
                    onMDB = true;
                }
            } finally {
                ExecutionContext.push(executionContext);
            }
        }
        // Outside an MDB the context loader is swapped to the listener's loader for the callback
        // and restored in finally, even if the listener throws; inside an MDB it is left as the
        // container set it.
        if (!onMDB) {
            // not in MDB context
            Thread currentThread = Thread.currentThread();
            ClassLoader currentClassLoader = currentThread.getContextClassLoader();
            currentThread.setContextClassLoader(listener.getClass()
                    .getClassLoader());
            try {
                listener.onMessage(ClientMessage.this);
            } finally {
                currentThread.setContextClassLoader(currentClassLoader);
            }
        } else {
            // in MDB context
            listener.onMessage(ClientMessage.this);
        }
    }

    /**
     * Skipped for temporary destinations; otherwise the ack manager completes consumption for the
     * given mode.
     */
    public void consumed(int ackmode) throws JMSException {
        if (this.getDestination().isTemporary())
            return;
        ackManager.messageConsumed(ackmode, this);
    }

    /**
     * Delegates to the session's client acknowledgement, so session must be set unless the
     * destination is temporary.
     */
    public void acknowledge() throws JMSException {
        if (this.getDestination().isTemporary())
            return;
        session.clientAcknowledge();
    }

    /**
     * Passes a listener's runtime exception to the ack manager, which decides its handling by ack
     * mode.
     */
    public void runtimeException(int ackmode, RuntimeException re) throws JMSException {
        if (this.getDestination().isTemporary())
            return;
        ackManager.handleRuntimeException(ackmode, re, this);
    }

    public boolean isReturnBack() {
        return returnBack;
    }

    public void setReturnBack(boolean returnBack) {
        this.returnBack = returnBack;
    }

    /**
     * Only transacted messages are marked ignored on reconnect; others keep their state.
     */
    public void onReconnect(JMSEntry entry) {
        if (isTransacted())
            setIgnored(true);
    }

    /**
     * A sent, non-transacted message that is not force-recovered is ignored, answered with an
     * event carrying a cloned meta header, its ID, redelivery limit and persisted flag, and failed
     * with a MessageSendException. Any other message goes through the superclass recovery and,
     * unless forced, gets a new ID built from the entry's broker ID and id.
     */
    public void onRecover(boolean force, JMSEntry entry) {
        if (isSent() && !force && !isTransacted()) {
            setIgnored(true);
            MessageHandleEvent reply = MessageUtil.createEventMessage(
                    (byte) 50, (MetaHeader) getMetaHeader().clone(), getMessageID());
            reply.setIntegerFlag(getRedeliveryLimit());
            reply.setBooleanFlag(isPersisted());
            entry.replyAndFireException(this, reply, new MessageSendException(this));
            return;
        }
        super.onRecover(force, entry);
        if (force)
            return;
        messageID = messageID.recreate(entry.getBrokerID(), entry.getId());
    }

    public void onResurrect(boolean force, JMSEntry entry) {
    }

    /**
     * Only meta header, ID, header, properties and redelivery limit are carried over here; null
     * properties stay null.
     */
    public ClientMessage getMessageClone() {
        ClientMessage message = ClientMessageFactory.createUserMessage(metaHeader.getClone());
        message.messageID = messageID.getClone();
        message.msgHeader = msgHeader.getClone();
        message.properties = properties == null ? null : properties.getClone();
        message.redeliveryLimit = redeliveryLimit;
        return message;
    }

    public abstract Object clone();

    /**
     * The body of a text, map, bytes or object message; a stream message has none that getBody
     * may return.
     */
    protected Object getBodyObject() throws JMSException {
        // Empty map and empty bytes bodies yield null. A stream message throws
        // MessageFormatException, and any other type yields null.
        if (this instanceof TextMessage)
            return ((TextMessage) this).getText();
        if (this instanceof ObjectMessage)
            return ((ObjectMessage) this).getObject();
        if (this instanceof MapMessage) {
            MapMessage map = (MapMessage) this;
            Map<String, Object> body = new HashMap<String, Object>();
            // Copies each map entry by name into a fresh HashMap.
            for (Enumeration<?> names = map.getMapNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                body.put(name, map.getObject(name));
            }
            return body.isEmpty() ? null : body;
        }
        if (this instanceof BytesMessage) {
            BytesMessage bytes = (BytesMessage) this;
            if (bytes.getBodyLength() == 0)
                return null;
            // The length is cast to int. Resetting before reading starts at byte 0, and resetting
            // afterwards leaves the message rewound for the next reader.
            byte[] body = new byte[(int) bytes.getBodyLength()];
            bytes.reset();
            bytes.readBytes(body);
            bytes.reset();
            return body;
        }
        if (this instanceof StreamMessage)
            throw new MessageFormatException("StreamMessage");
        return null;
    }

    /**
     * Prefixes R: for redelivered messages and F: for first deliveries.
     */
    public String toString() {
        return (getJMSRedelivered() ? "R:" : "F:") + super.toString();
    }

    public abstract boolean needToShortenBody();

    public abstract String getBody(boolean shorten);

    /**
     * A false presence flag yields null; otherwise the meta header is read first and the factory
     * reads the rest of the message.
     */
    public static ClientMessage readClientMessage(final DataInput in) throws IOException {
        ClientMessage message = null;
        if (in.readBoolean()) {
            MetaHeader metaHeader = new MetaHeader();
            metaHeader.readExternal(in);
            message = ClientMessageFactory.createUserMessage(metaHeader, in);
        }
        return message;
    }

    /**
     * Writes the presence flag, then the chunk-serialized message; flip switches the buffer to
     * reading so remaining is the serialized length.
     */
    public static void writeClientMessage(ClientMessage message, final DataOutput out) throws IOException {
        boolean isSetMessage = message != null;
        out.writeBoolean(isSetMessage);
        if (isSetMessage) {
            Buffer buffer = MessageFactory.chunkedSerialize(message, false);
            buffer.flip();
            out.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        }
    }

    /**
     * Expiration is exported from the time-to-live, destinations by local name, and a missing
     * reply-to as null. A properties element is added only when properties exist.
     */
    public JmsMessageType exportMessage() throws JMSException {
        JmsMessageType msg = new JmsMessageType();

        // 1. export header
        JmsMessageHeaderType header = new JmsMessageHeaderType();
        header.setJmsMessageId(messageID.getJMSMessageID());
        header.setJmsDeliveryMode(msgHeader.getDeliveryMode());
        header.setJmsCorrelationId(msgHeader.getJMSCorrelationID());
        header.setJmsDestination(msgHeader.getDestination().getLocalName());
        header.setJmsExpiration(msgHeader.getTimeToLive());
        header.setJmsPriority(msgHeader.getJMSPriority());
        header.setJmsTimestamp(msgHeader.getJMSTimestamp());
        header.setJmsRedelivered(metaHeader.isRedelivered());
        header.setRedeliveryLimit(redeliveryLimit);
        DestinationIdentity replyTo = (DestinationIdentity) msgHeader.getJMSReplyTo();
        header.setJmsReplyTo(replyTo == null ? null : replyTo.getLocalName());
        header.setJmsType(MessageInfo.getMessageType(metaHeader.getMessageType()));

        // 2. export properties
        if (properties != null) {
            JmsPropertiesType exportedProperties = new JmsPropertiesType();
            List<JmsEntryType> entries = exportedProperties.getProperty();
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();

                JmsEntryType entry = new JmsEntryType();
                entry.setName(key);

                if (value instanceof Boolean)
                    entry.setBoolean((Boolean) value);
                else if (value instanceof Byte)
                    entry.setByte((Byte) value);
                else if (value instanceof Integer)
                    entry.setInt((Integer) value);
                else if (value instanceof Float)
                    entry.setFloat((Float) value);
                else if (value instanceof Double)
                    entry.setDouble((Double) value);
                else if (value instanceof Long)
                    entry.setLong((Long) value);
                else if (value instanceof Short)
                    entry.setShort((Short) value);
                else if (value instanceof String)
                    entry.setString((String) value);
                else {
                    // A property of any type other than the eight handled above aborts the whole
                    // export.
                    throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2247);
                }

                entries.add(entry);
            }
            header.setJmsProperties(exportedProperties);
        }

        msg.setHeader(header);
        return msg;
    }

    /**
     * A header is required. With overwrite the exported ID is kept; otherwise the destination
     * manager derives a new ID from it.
     */
    public void importMessage(JmsMessageType message,
                              DestinationIdentity currDest,
                              boolean overwrite) throws JMSException {
        if (!message.isSetHeader())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2244);

        // 1. import header
        JmsMessageHeaderType header = message.getHeader();

        if (overwrite)
            messageID = MessageID.parseMessageID(header.getJmsMessageId());
        else
            messageID = DestinationUtil.getDestinationManager(currDest).createMessageIDForImport(
                    MessageID.parseMessageID(header.getJmsMessageId()));
        // The header is created only when absent, so fields not set below keep their existing
        // values.
        if (msgHeader == null) {
            msgHeader = new MessageHeader();
        }
        // The destination becomes currDest whatever was exported, the timestamp becomes the import
        // time, and the JMS type comes from this message's own type rather than the exported one.
        msgHeader.setDestination(currDest);
        msgHeader.setJMSTimestamp(System.currentTimeMillis());
        msgHeader.setJMSExpiration(header.getJmsExpiration());
        msgHeader.setJMSDeliveryMode(header.getJmsDeliveryMode());
        msgHeader.setJMSPriority(header.getJmsPriority());
        msgHeader.setJMSType(MessageInfo.getMessageType(metaHeader.getMessageType()));
        try {
            // An empty reply-to or correlation ID is treated the same as an unset one.
            if (header.isSetJmsReplyTo() && !header.getJmsReplyTo().equals("")) {
                msgHeader.setJMSReplyTo(DestinationUtil.getDestinationManager(header.getJmsReplyTo()).getDestination());
            }
        } catch (JMSException e) {
            // A failed reply-to lookup is rethrown with the destination name attached.
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2248, header.getJmsReplyTo(), e);
        }
        if (header.isSetJmsCorrelationId() && !header.getJmsCorrelationId().equals("")) {
            msgHeader.setJMSCorrelationID(header.getJmsCorrelationId());
        }

        metaHeader.setRedelivered(header.getJmsRedelivered());
        this.redeliveryLimit = header.getRedeliveryLimit();

        // 2. import properties
        if (header.isSetJmsProperties()) {
            // Imported properties replace any existing ones. For each entry the first set type in
            // this order wins, and an entry with no value set is skipped.
            properties = new MessageProperty();

            List<JmsEntryType> entries = header.getJmsProperties().getProperty();
            for (JmsEntryType entry : entries) {
                String key = entry.getName();

                if (entry.isSetBoolean())
                    properties.setBooleanProperty(key, entry.getBoolean());
                else if (entry.isSetByte())
                    properties.setByteProperty(key, entry.getByte());
                else if (entry.isSetDouble())
                    properties.setDoubleProperty(key, entry.getDouble());
                else if (entry.isSetFloat())
                    properties.setFloatProperty(key, entry.getFloat());
                else if (entry.isSetInt())
                    properties.setIntProperty(key, entry.getInt());
                else if (entry.isSetLong())
                    properties.setLongProperty(key, entry.getLong());
                else if (entry.isSetShort())
                    properties.setShortProperty(key, entry.getShort());
                else if (entry.isSetString())
                    properties.setStringProperty(key, entry.getString());
            }
        }
    }
}
