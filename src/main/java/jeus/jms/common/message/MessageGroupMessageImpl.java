/*
 * Carries a list of client messages as the body of a single ObjectMessage. marshal writes a count
 * followed by each member as its own chunked byte array (meta header plus body). unmarshal reads
 * the members back through ClientMessageFactory, so the two methods must stay in step.
 * exportMessage and importMessage reuse the same pair inside Java object streams. clearBody and
 * recoverBody share the oldList field so that a cleared body can be restored.
 */
package jeus.jms.common.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;

/**
 * Message that carries a group of client messages as its body.
 * 
 */
public class MessageGroupMessageImpl extends ClientMessage implements ObjectMessage {

    /**
     * The live body. It is null after clearBody, and it is replaced by a new ArrayList on every
     * unmarshal.
     */
    private List<ClientMessage> list;
    /**
     * Holds the list saved by clearBody until recoverBody puts it back. It is null when nothing is
     * saved.
     */
    private List<ClientMessage> oldList;

    public MessageGroupMessageImpl(MetaHeader metaHeader) {
        super(metaHeader);
    }

    public MessageGroupMessageImpl(List<ClientMessage> _list) {
        // The message ID is copied from the first member. A null or empty list leaves the ID
        // unset.
        super((byte) 85);
        this.list = _list;
        if (list != null && list.size() > 0) {
            setMessageID(list.get(0).getMessageID());
        }
    }

    @Override
    void marshal(DataOutput out) throws IOException {
        // Layout: the member count as an int, then each member's chunked bytes back to back. No
        // separate length is written between members, because each chunk's meta header already
        // carries its body length.
        out.writeInt(list.size());
        for (ClientMessage message : list) {
            out.write(MessageFactory.chunkedArrayForWrite(message));
        }
    }

    @Override
    void unmarshal(DataInput in) throws IOException {
        int size = in.readInt();
        list = new ArrayList<ClientMessage>();
        // A fresh list and factory are made on every call, so any earlier body is dropped rather
        // than appended to. Members are read strictly in the order marshal wrote them.
        ClientMessageFactory factory = new ClientMessageFactory();
        for (int i = 0; i < size; i++) {
            list.add((ClientMessage) factory.createMessage(in));
        }
    }

    /* ClientMessage Override Package */

    @Override
    public Object clone() {
        MessageGroupMessageImpl message = (MessageGroupMessageImpl) getMessageClone();
        // The clone shares the same list object, not a copy, so a change to the list through one
        // message shows through the other.
        message.list = list;
        return message;
    }

    /* JMS Interface */

    public void setObject(Serializable object) throws JMSException {
        // The body can only be set through the list constructor or unmarshal. Setting an arbitrary
        // object always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Serializable getObject() throws JMSException {
        // Returns the live list itself, cast to Serializable. It returns null after clearBody.
        return (Serializable) list;
    }

    /* ClientMessage Interface for Client Only */

    @Override
    protected void recoverBody() {
        // Restores the saved list only if clearBody saved one. Otherwise the current list is left
        // as it is.
        if (oldList != null) {
            list = oldList;
            oldList = null;
        }
    }

    @Override
    public void clearBody() {
        // Only the first clearBody saves the list. Example: with body L, clearBody sets oldList to
        // L; a second clearBody keeps oldList as L instead of overwriting it with null, so
        // recoverBody still restores L.
        if (oldList == null) {
            oldList = list;
        }
        list = null;
        super.clearBody();
    }

    @Override
    public boolean needToShortenBody() {
        return true;
    }

    @Override
    public String getBody(boolean detail) {
        if (list == null) {
            return "";
        }
        int i = 0;
        StringBuffer body = new StringBuffer(JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE);
        for (ClientMessage message : list) {
            String messageString = detail ? message.getBody(detail) : //
                    (message.getJMSMessageID() + "[" + message.getJMSType() + "]");
            // The limit applies only when detail is false, and the check ignores the "[i]::"
            // prefix and trailing newline, so the text can run slightly past the limit. Example:
            // if the limit were 100, with 90 characters built and a 15-character next entry, 105 >
            // 100, so the total-count note is appended and the loop stops.
            if (!detail && body.length() + messageString.length() > JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE) {
                body.append("... [Total length:" + list.size() + " messages]");
                break;
            }
            body.append("[" + i + "]::" + messageString + "\n");
            ++i;
        }
        return body.toString();
    }

    /* Import/Export Part for DD Management */

    @Override
    public JmsMessageType exportMessage() throws JMSException {
        JmsMessageType exported = super.exportMessage();
        JmsMessageBodyType body = new JmsMessageBodyType();

        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bao);
            // flush is needed before toByteArray, because ObjectOutputStream buffers data
            // internally and the array would otherwise miss the tail.
            marshal(out);
            out.flush();
            body.setBytesMessageBody(bao.toByteArray());
        } catch (IOException e) {
            throw new JMSException(e.getMessage());
        }
        exported.setBody(body);
        return exported;
    }

    @Override
    public void importMessage(JmsMessageType message, DestinationIdentity currDest, boolean overwrite)
            throws JMSException {
        // The inherited header fields are imported first. A message with no body is then rejected.
        super.importMessage(message, currDest, overwrite);
        if (!message.isSetBody()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245); // message type body must be set.
        }
        JmsMessageBodyType body = message.getBody();

        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(body.getBytesMessageBody());
            ObjectInputStream in = new ObjectInputStream(bai);
            // Reads the bytes back with the same layout marshal produced in exportMessage. An
            // IOException keeps only its message text in the thrown JMSException.
            unmarshal(in);
        } catch (IOException e) {
            throw new JMSException(e.getMessage());
        }
    }
}
