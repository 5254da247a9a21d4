/*
 * Asks a cluster target to transmit asynchronously, with an optional demand flag appended after
 * the parent target body.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;

public class TransmitAsyncMessage extends ClusterTargetMessage {
    private boolean demand;

    /**
     * Receiving-side constructor: demand starts false and is set only if readBody finds the flag.
     */
    public TransmitAsyncMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte)126);
    }

    /**
     * Sending-side constructor: the target goes to the parent message, and the flag is kept here
     * for writeBody.
     */
    public TransmitAsyncMessage(ClusterTargetInfo target, boolean demand) {
        super((byte)126, target);
        this.demand = demand;
    }

    public boolean isDemand() {
        return demand;
    }

    /**
     * A body written without the trailing flag still decodes, and demand then reads as false.
     */
    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        try {
            demand = in.readBoolean();
        } catch (EOFException e) {
            // the body may end before the demand flag; it then stays false
        }
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        try {
            out.writeBoolean(demand);
        } catch (EOFException e) {}
    }
}
