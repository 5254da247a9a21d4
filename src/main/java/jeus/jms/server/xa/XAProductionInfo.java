package jeus.jms.server.xa;

/**
 * A produced message of a pending transaction.
 */
public class XAProductionInfo extends XAObjectInfo {
    private static final long serialVersionUID = 1L;

    public XAProductionInfo(String messageID, String destinationName) {
        super(messageID, destinationName);
    }
}
