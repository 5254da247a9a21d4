package jeus.jms.server.xa;

/**
 * An acknowledged queue message of a pending transaction.
 */
public class XAQueueConsumptionInfo extends XAObjectInfo {
    private static final long serialVersionUID = 1L;

    public XAQueueConsumptionInfo(String messageID, String destinationName) {
        super(messageID, destinationName);
    }
}
