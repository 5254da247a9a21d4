package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;

/**
 * An event about delivered messages: return back (48, 64), poisoned (49, 65), acknowledge (50,
 * 66) or recover (51, 67); the lower codes name one message, the higher ones several. The boolean
 * flag tells whether an acknowledge belongs to a transaction, and whether a produced message was
 * persisted. An event about a connection consumer names it, since a session target does not carry
 * the consumer ID.
 */
public abstract class MessageHandleEvent extends AdminMessage {
	private int connectionConsumerID = -1;

	protected MessageHandleEvent(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public int getConnectionConsumerID() {
		return connectionConsumerID;
	}

	public void setConnectionConsumerID(int connectionConsumerID) {
		this.connectionConsumerID = connectionConsumerID;
	}

	public boolean isTransacted() {
		return getBooleanFlag();
	}

	public boolean isPersisted() {
		return getBooleanFlag();
	}

	public void setPersisted(boolean persisted) {
		setBooleanFlag(persisted);
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		connectionConsumerID = in.readInt();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeInt(connectionConsumerID);
	}
}
