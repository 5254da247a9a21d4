/*
 * Wraps a MessageContainer and its serialized body buffer for sending. Lifecycle callbacks such as
 * reconnect, recover and resurrect are forwarded to the wrapped message. getWritablePacket returns
 * a header buffer and a data buffer. The data is run through the message transformer for user
 * messages, and the serialized header is cached until recovery drops it. done frees the packet
 * buffer.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.StringUtil;
import jeus.util.logging.JeusLogger;

public class IntermediateSendMessage extends MessageContainer {

	private static final JeusLogger logger = LogUtils
			.getLogger(IntermediateSendMessage.class);

	private Buffer packet;

	protected MessageContainer message;
	private Buffer header;

	/**
	 * A shared array of two null entries, returned for a message that has already been sent.
	 */
	private static Buffer[] emptyBuffer = new Buffer[2];

	public IntermediateSendMessage(Buffer packet, MessageContainer message)
			throws IOException {
		super(message.getMetaHeader());
		this.packet = packet;
		this.message = message;
		this.transformer = message.getMessageTransformer();

		// For an admin message in a direct buffer, the header is serialized up front into a direct
		// buffer, with the total length taken from the packet's remaining bytes.
		if (packet.isDirect() && isAdminMessage()) {
			this.metaHeader.setTotalLength(packet.remaining());
			header = MessageFactory.serializeForWrite(metaHeader, Buffer.allocateDirect(MetaHeader.MAX_SIZE));
		}
	}

	public MessageContainer getMessageContainer() {
		return message;
	}

	public int getVersion() {
		return message.getVersion();
	}

	public boolean isExpired() {
		return message.isExpired();
	}

	public boolean isSubscriptionMessage() {
		return message.isSubscriptionMessage();
	}

	public boolean hasOneMore() {
		return false;
	}

	public boolean onBeforeSending(JMSEntry entry) {
		return message.onBeforeSending(entry);
	}

	public void onReconnect(JMSEntry entry) {
		super.onReconnect(entry);
		message.onReconnect(entry);
	}

	public void onRecover(boolean recovered, JMSEntry entry) {
		super.onRecover(recovered, entry);

		// Dropping the cached header makes the next getWritablePacket call serialize it again from
		// the current meta header.
		if (this.header != null) {
			this.header.free();
			this.header = null;
		}

		message.onRecover(recovered, entry);
	}

	public void onResurrect(boolean recovered, JMSEntry entry) {
		super.onResurrect(recovered, entry);
		message.onResurrect(recovered, entry);
	}

	public synchronized IntermediateSendMessage getWritableMessage(boolean nio)
			throws IOException {
		return this;
	}

	public final Buffer[] getWritablePacket() throws IOException {
		return getWritablePacket(false, false);
	}

	public synchronized Buffer[] getWritablePacket(boolean nio,
			boolean excludeHeader) throws IOException {

		// After sending, callers get the shared two-null array instead of the data again.
		if (isSent()) {
			return emptyBuffer;
		}

		Buffer data = checkTransform();

		metaHeader.setTotalLength(data.remaining());

		// Once built, the header is reused by later calls; with excludeHeader set and no cached
		// header, the first slot is null.
		if (this.header == null && !excludeHeader) {
			header = MessageFactory.serializeForWrite(metaHeader, MetaHeader.MAX_SIZE);
		}

		return new Buffer[] { header, data };
	}

	private Buffer checkTransform() {
		Buffer data;
		// Transformation applies only when a transformer is set and the wrapped message is a
		// UserMessage; otherwise the packet is duplicated unchanged.
		if (transformer == null || !(message instanceof UserMessage)) {
			data = packet.duplicate();
		} else {
			if (JeusJMSProperties.DEBUG_TRANSFORMER
					&& LogUtils.isLoggable(logger,
							JeusMessage_JMS1._1261_LEVEL)) {
				Buffer buffer = packet.duplicate();
				LogUtils.log(logger, JeusMessage_JMS1._1261_LEVEL,
						JeusMessage_JMS1._1261, StringUtil.lineSeparator
								+ Utility.getDump(buffer, true));
				buffer.free();
			}
			// Passes the backing array from the packet's current position through its remaining
			// bytes, so the packet must be array-backed here.
			byte[] bytes = transformer.marshal(packet.array(), packet
					.arrayOffset() + packet.position(), packet.remaining(),
					(UserMessage) message);
			if (bytes != null) {
				if (JeusJMSProperties.DEBUG_TRANSFORMER
						&& LogUtils.isLoggable(logger,
								JeusMessage_JMS1._1262_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS1._1262_LEVEL,
							JeusMessage_JMS1._1262, StringUtil.lineSeparator
									+ Utility.getDump(bytes));
				}

				data = Buffer.wrap(bytes);
				// Marks the header so the transformed bytes can be told apart from untransformed
				// ones.
				metaHeader.setTransformed(true);
			} else {
				if (JeusJMSProperties.DEBUG_TRANSFORMER
						&& LogUtils.isLoggable(logger,
								JeusMessage_JMS1._1263_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS1._1263_LEVEL,
							JeusMessage_JMS1._1263);
				}
				// A null transformer result sends the original bytes and leaves the transformed
				// flag unset.
				data = packet.duplicate();
			}
		}
		return data;
	}

	public void writeExternal(DataOutput out) throws IOException {
	}

	public void readExternal(DataInput in) throws IOException {
	}

	public void done() {
		// Nulling the packet after freeing it stops any later use of the released buffer from
		// reading its contents.
		this.packet.free();
		this.packet = null;
	}

}
