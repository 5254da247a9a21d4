/*
 * Describes a destination to create, sent after the superclass body as broker name, destination
 * name, export name and then two flags, in that order. The building constructor takes the first
 * four values. The queue-or-topic flag stays false until setDestinationType is called, so without
 * that call the request goes out with queue set to false.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Creates a destination on the broker (17): its broker, name, export name, whether a queue may
 * have several receivers, and whether it is a queue or a topic.
 */
public class CreateDestinationMessage extends AdminMessage {
	private String brokerName;
	private String destName;
	private String exportName;
	private boolean multipleReceiver;
	/**
	 * True for a queue, false for a topic; no constructor sets it.
	 */
	private boolean queue;

	public CreateDestinationMessage(String brokerName, String destName, String exportName, boolean multipleReceiver) {
		super((byte) 17);
		this.brokerName = brokerName;
		this.destName = destName;
		this.exportName = exportName;
		this.multipleReceiver = multipleReceiver;
	}

	public CreateDestinationMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 17);
	}

	public String getBrokerName() {
		return brokerName;
	}

	public String getDestName() {
		return destName;
	}

	public String getExportName() {
		return exportName;
	}

	public boolean getMultipleReceiver() {
		return multipleReceiver;
	}

	public void setDestinationType(boolean queue) {
		this.queue = queue;
	}

	public boolean isQueue() {
		return queue;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		brokerName = ProtocolUtil.readString(in);
		destName = ProtocolUtil.readString(in);
		exportName = ProtocolUtil.readString(in);
		multipleReceiver = in.readBoolean();
		// The queue flag is read last, in the position where writeBody writes it.
		queue = in.readBoolean();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(brokerName, out);
		ProtocolUtil.writeString(destName, out);
		ProtocolUtil.writeString(exportName, out);
		out.writeBoolean(multipleReceiver);
		out.writeBoolean(queue);
	}
}
