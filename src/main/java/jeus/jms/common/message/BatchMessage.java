/*
 * Groups several messages into one batch that travels as a single unit. The sending side uses the
 * one-argument constructor, which marks the meta header as batched and serializes it once. Members
 * then go in through addMessage until the batch is disabled or full. getWritableMessage wraps the
 * batch in an inner view whose getWritablePacket lays out the meta header, a 4-byte member count
 * and each member's bytes, then patches the total length into the header. The receiving side uses
 * the factory constructor: readExternal reads the count and rebuilds that many members. Lifecycle
 * callbacks and setSent are passed on to each member in order.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import jeus.io.buffer.Buffer;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.JeusJMSProperties;

public class BatchMessage extends MessageContainer {
	private final LinkedList<MessageContainer> packets = new LinkedList<>();
	private final MessageFactory factory;
	/**
	 * Once set, addMessage refuses every further member; nothing in this class clears it again.
	 */
	private boolean disabled = false;
	
	/**
	 * Set only by the sending-side constructor, which fills it with the serialized meta header;
	 * its size field is overwritten when the batch is written.
	 */
	private Buffer metaHeaderBuffer;
	/**
	 * Four bytes that hold the member count ahead of the members' bytes.
	 */
	private Buffer bodyHeaderBuffer;
	
	public BatchMessage(MetaHeader metaHeader, MessageFactory factory) {
		super(metaHeader);
		this.factory = factory;
	}
	
	/**
	 * The batched flag is set before serialization so that it is included in metaHeaderBuffer.
	 */
	public BatchMessage(MetaHeader metaHeader) throws IOException {
		super(metaHeader);
		factory = null;
		metaHeader.setBatched(true);
		metaHeaderBuffer = MessageFactory.serializeForWrite(metaHeader, Buffer.allocateDirect(MetaHeader.MAX_SIZE));
		bodyHeaderBuffer = Buffer.allocateDirect(4);
	}
	
	/**
	 * Synchronized together with disable, so an add cannot slip in after disable has run. With
	 * MAX_BATCH_SIZE of 100, the 101st call returns false and the member is left out.
	 */
	public synchronized boolean addMessage(MessageContainer packet) {
		if (disabled || packets.size() >= JeusJMSProperties.MAX_BATCH_SIZE) {
			return false;
		} else {
			packets.add(packet);
			return true;
		}
	}
	
	public synchronized void disable() {
		disabled = true;
	}
	
	public void setVersion(int version) {
		super.setVersion(version);
	}
	
	public boolean onBeforeSending(JMSEntry entry) {
		for (MessageContainer packet : packets) {
			packet.onBeforeSending(entry);
		}
		return false;
	}
	
	/**
	 * Unlike onRecover and onResurrect, the batch itself is marked ignored here rather than passed
	 * to super.
	 */
	public void onReconnect(JMSEntry entry) {
		for (MessageContainer packet : packets) {
			packet.onReconnect(entry);
		}
		setIgnored(true);
	}
	
	public void onRecover(boolean recovered, JMSEntry entry) {
		for (MessageContainer packet : packets) {
			packet.onRecover(recovered, entry);
		}
		super.onRecover(recovered, entry);
	}
	
	public void onResurrect(boolean recovered, JMSEntry entry) {
		for (MessageContainer packet : packets) {
			packet.onResurrect(recovered, entry);
		}
		super.onResurrect(recovered, entry);
	}
	
	public synchronized IntermediateSendMessage getWritableMessage(boolean nio) throws IOException {
		return new IntermediateBatchMessage();
	}
	
	/**
	 * Writes the count, then each member in list order. A prepared IntermediateSendMessage writes
	 * the remaining bytes of its buffers from arrayOffset()+position(); any other member
	 * serializes itself.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		int size = packets.size();
		out.writeInt(size);
		for (MessageContainer packet : packets) {
			if (packet instanceof IntermediateSendMessage) {
				Buffer[] buffers = ((IntermediateSendMessage) packet).getWritablePacket();
				for (Buffer buffer : buffers) {
					out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
				}
			} else {
				packet.writeExternal(out);
			}
		}
	}

	/**
	 * Needs the factory, so only a batch built with the two-argument constructor can read; members
	 * are rebuilt in the order they were written.
	 */
	public void readExternal(DataInput in) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; ++i) {
			packets.add(factory.createMessage(in));
		}
	}
	
	public Iterator<MessageContainer> getIterator() {
		return packets.iterator();
	}
	
	public int size() {
		return packets.size();
	}
	
	public MessageContainer getFirst() {
		return packets.getFirst();
	}
	
	public String toString() {
		return "Batch Message. size=" + packets.size();
	}
	
	/**
	 * Its own body is an empty buffer; every byte it sends comes from getWritablePacket.
	 */
	private class IntermediateBatchMessage extends IntermediateSendMessage {
		private IntermediateBatchMessage() throws IOException {
			super(Buffer.allocate(0), BatchMessage.this);
		}
		
		/**
		 * Returns null once sent, so the buffers are handed out only once.
		 */
		public synchronized Buffer[] getWritablePacket(boolean nio, boolean excludeHeader) throws IOException {
			if (isSent()) {
				return null;
			} else {
				LinkedList<Buffer> bufferList = new LinkedList<>();
				bodyHeaderBuffer.putInt(packets.size());
				// Flip makes the four count bytes readable from the start.
				bodyHeaderBuffer.flip();
				bufferList.add(bodyHeaderBuffer);
				// Starts at 4 for the count. Two members of 30 and 50 remaining bytes give 84; the
				// meta header's own bytes are not counted.
				int totalLength = 4;
				
				for (MessageContainer packet : packets) {
					if (packet instanceof IntermediateSendMessage) {
						Buffer[] buffers = ((IntermediateSendMessage) packet).getWritablePacket(nio, false);
						for (Buffer buffer : buffers) {
							bufferList.add(buffer);
							totalLength += buffer.remaining();
						}
					} else {
						// a member is read back with its own meta header, as the writer's members carry one
						Buffer buffer = MessageFactory.chunkedSerializeForWrite(packet);
						bufferList.add(buffer);
						totalLength += buffer.remaining();
					}
				}
				
				// no position() and limit() save. we do not use them after this job.
				metaHeader.setTotalLength(totalLength);
				metaHeaderBuffer.putInt(MetaHeader.SIZE_FIELD_INDEX, totalLength);
				
				// The header is added last but placed first, because its length field is only
				// known after the members are summed.
				bufferList.addFirst(metaHeaderBuffer);
				setSent(true);
				
				return bufferList.toArray(new Buffer[bufferList.size()]);
			}
		}
	}

	@Override
	public void setSent(boolean sent) {
		super.setSent(sent);
		
		for (MessageContainer packet : packets) {
			packet.setSent(sent);
		}
	}
}
