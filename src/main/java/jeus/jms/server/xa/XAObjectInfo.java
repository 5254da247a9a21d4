/*
 * Immutable, serializable pair of message id and destination name, built by an XA object's getInfo
 * and carried in an XAParticipantInfo.
 */
package jeus.jms.server.xa;

import java.io.Serializable;

/**
 * What the console shows of one object of a pending transaction.
 */
public class XAObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String messageID;
    private final String destinationName;

    public XAObjectInfo(String messageID, String destinationName) {
        this.messageID = messageID;
        this.destinationName = destinationName;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getDestinationName() {
        return destinationName;
    }
}
