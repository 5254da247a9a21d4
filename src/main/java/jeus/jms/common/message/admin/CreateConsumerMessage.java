/*
 * Builds a consumer request on the sending side and rebuilds it from the wire on the receiving
 * side. The destination-taking constructors set the operation and destination, and the setters add
 * selector, noLocal, subscription name and shared. readBody and writeBody move these, then the
 * durable flag and the consumer ID, in one fixed order after the superclass body. The consumer ID
 * rides in the body, so a value stored through setAllocatedConsumerID is what writeBody sends.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Opens a consumer (11) or a durable subscriber (12) on a destination, with its selector and
 * noLocal flag. A subscription name with shared set opens a shared subscription. The boolean
 * flag tells whether the connection is started.
 */
public class CreateConsumerMessage extends AdminMessage {
	private String destinationName;
	private String selector;
	private boolean noLocal;
	private String durableName;
	private boolean shared;
	/**
	 * Only readBody sets this field; an instance built with the destination constructors reports
	 * durability through its operation code instead.
	 */
	private boolean durable;

	public CreateConsumerMessage(String destinationName) {
		this((byte) 11, destinationName);
	}

	public CreateConsumerMessage(byte operationID, String destinationName) {
		super(operationID);
		this.destinationName = destinationName;
	}

	public CreateConsumerMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public boolean getNoLocal() {
		return noLocal;
	}

	public boolean isNoLocal() {
		return noLocal;
	}

	public void setNoLocal(boolean noLocal) {
		this.noLocal = noLocal;
	}

	public String getDurableName() {
		return durableName;
	}

	public void setDurableName(String durableName) {
		this.durableName = durableName;
	}

	/**
	 * The subscription name.
	 */
	public String getName() {
		return durableName;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isDurable() {
		// Either source counts: a durable flag read from the wire, or operation 12 on an instance
		// whose flag was never set.
		return durable || getOperationID() == 12;
	}

	public void setAllocatedConsumerID(int consumerID) {
		setConsumerID(consumerID);
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		destinationName = ProtocolUtil.readString(in);
		selector = ProtocolUtil.readString(in);
		noLocal = in.readBoolean();
		durableName = ProtocolUtil.readString(in);
		shared = in.readBoolean();
		durable = in.readBoolean();
		// The consumer ID comes last, after every string and flag, matching where writeBody puts
		// it.
		setConsumerID(in.readInt());
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(destinationName, out);
		ProtocolUtil.writeString(selector, out);
		out.writeBoolean(noLocal);
		ProtocolUtil.writeString(durableName, out);
		out.writeBoolean(shared);
		// writeBody sends isDurable() rather than the field, so a request built with operation 12
		// (field still false) reaches the reader with the flag set to true.
		out.writeBoolean(isDurable());
		out.writeInt(getConsumerID());
	}
}
