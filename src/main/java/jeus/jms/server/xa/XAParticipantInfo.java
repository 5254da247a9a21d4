/*
 * Serializable pair of participant id and its objects' infos, built by XAParticipant.getInfo for
 * the prepared participants listed by getPendingXAParticipantInfos.
 */
package jeus.jms.server.xa;

import java.io.Serializable;

/**
 * What the console shows of a pending (prepared) transaction.
 */
public class XAParticipantInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final XAObjectInfo[] objectInfos;

    public XAParticipantInfo(long id, XAObjectInfo[] objectInfos) {
        this.id = id;
        // The array is stored as given, not copied, and the getter returns the same array.
        this.objectInfos = objectInfos;
    }

    public long getId() {
        return id;
    }

    public XAObjectInfo[] getXAObjectInfos() {
        return objectInfos;
    }
}
