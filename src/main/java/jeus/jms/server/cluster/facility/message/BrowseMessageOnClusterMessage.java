/*
 * Carries a browse request across the cluster. The sending side sets the target, a selector and a
 * message ID, and a client message can be attached later through setMessage. readBody and
 * writeBody handle the fields in one fixed order after the superclass body: selector, message ID,
 * client message. Both ends must keep that order.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.util.ProtocolUtil;
import jeus.util.message.JeusMessageBundles;

public class BrowseMessageOnClusterMessage extends ClusterTargetMessage {

    private String selector;

    private String messageID;

    /**
     * Neither constructor sets this, so it stays null until setMessage or readBody fills it.
     */
    private ClientMessage message;

    /**
     * Used on receipt: only the header and type code are set here, and readBody fills every field.
     */
    public BrowseMessageOnClusterMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 125);
    }

    public BrowseMessageOnClusterMessage(ClusterTargetInfo target, String selector, String messageID) {
        super((byte) 125, target);
        this.selector = selector;
        this.messageID = messageID;
    }

    public String getSelector() {
        return selector;
    }

    public String getMessageID() {
        return messageID;
    }

    public ClientMessage getMessage() {
        return message;
    }

    public void setMessage(ClientMessage message) {
        this.message = message;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        selector = ProtocolUtil.readString(in);

        messageID = ProtocolUtil.readString(in);

        message = ClientMessageFactory.readClientMessage(in);
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        ProtocolUtil.writeString(selector, out);

        ProtocolUtil.writeString(messageID, out);

        ClientMessageFactory.writeClientMessage(message, out);
    }

    @Override
    public String toString() {
        // Formats through a message bundle entry with four arguments: the superclass text, the
        // selector, the message ID and the attached message.
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._37061,
                new Object[]{super.toString(), selector, messageID, message});
    }

}
