package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.cluster.config.ClusterTargetInfo;

/**
 * Asks a server to transmit messages of the target; the receiver may wait up to the timeout for one.
 */
public class TransmitDemandMessage extends ClusterTargetMessage {
    private long timeout;

    public TransmitDemandMessage(ClusterTargetInfo target, long timeout) {
        super((byte) 117, target);
        this.timeout = timeout;
    }

    public TransmitDemandMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) 117);
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);
        timeout = in.readLong();
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);
        out.writeLong(timeout);
    }
}
