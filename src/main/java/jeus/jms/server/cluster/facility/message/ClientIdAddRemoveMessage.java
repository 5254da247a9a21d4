/*
 * Announces that a client ID was added or removed. It writes one string and then a flag after the
 * admin-message body.
 */
package jeus.jms.server.cluster.facility.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * ClientId Add/Remove Message
 */
public class ClientIdAddRemoveMessage extends AdminMessage {

    private String clientId;

    /**
     * True for an add and false for a removal. A message built from a header keeps false until
     * readBody runs.
     */
    private boolean add;

    public ClientIdAddRemoveMessage(String clientId, boolean add) {
        super((byte) -98);
        this.clientId = clientId;
        this.add = add;
    }

    public ClientIdAddRemoveMessage(MetaHeader metaHeader) {
        super(metaHeader, (byte) -98);
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isAdd() {
        return add;
    }

    @Override
    public void readBody(DataInput in) throws IOException {
        super.readBody(in);

        clientId = ProtocolUtil.readString(in);
        // The flag is read after the ID, matching the order writeBody uses.
        add = in.readBoolean();
    }

    @Override
    public void writeBody(DataOutput out) throws IOException {
        super.writeBody(out);

        ProtocolUtil.writeString(clientId, out);
        out.writeBoolean(add);
    }
}
