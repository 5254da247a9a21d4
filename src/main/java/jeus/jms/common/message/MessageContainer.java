/*
 * Base for messages passed through the JMS layer, wrapping a MetaHeader that holds IDs, routing
 * and state flags; most accessors delegate straight to it. Transient fields add timing, a handle
 * scope, a version pair and an event listener. getWritableMessage serializes the container through
 * MessageFactory and wraps the buffer. The on* hooks let a connection entry adjust the message on
 * reconnect, recovery or write, with subclasses overriding the defaults.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.MessageTransformer;
import jeus.jms.common.JMSEntry;

public abstract class MessageContainer implements ISerializable {
	/**
	 * The constructor taking a MetaHeader stores that same object, so any other holder of it sees
	 * changes made here.
	 */
	protected MetaHeader metaHeader;
	
	protected transient MessageTransformer transformer;
	/**
	 * Set only by callers and 0 until then, so a difference taken before both ends are set is
	 * measured from 0.
	 */
	protected transient long enqueuedTime, dequeuedTime, processedTime;

	protected transient Object scope;

	/**
	 * version is what setVersion assigned; refreshedVersion can move on alone, and isSameVersion
	 * compares the two.
	 */
	protected transient int version;
	protected transient int refreshedVersion;

	protected transient MessageEventListener eventListener;

	protected MessageContainer() {
		this.metaHeader = new MetaHeader();
	}

	protected MessageContainer(MetaHeader metaHeader) {
		this.metaHeader = metaHeader;
	}

	public void setMessageTransformer(MessageTransformer transformer) {
		this.transformer = transformer;
	}

	public MessageTransformer getMessageTransformer() {
		return transformer;
	}

	public boolean isExpired() {
		return false;
	}

	/**
	 * Both overloads are synchronized on the container, so one serialization cannot overlap
	 * another on the same object; this one takes the non-NIO path.
	 */
	public final synchronized IntermediateSendMessage getWritableMessage() throws IOException {
		return getWritableMessage(false);
	}

	public synchronized IntermediateSendMessage getWritableMessage(boolean isNIO) throws IOException {
		Buffer buffer = MessageFactory.serializeForWrite(isNIO, this);
		return createIntermediateMessage(buffer);
	}

	/**
	 * Subclasses can return another IntermediateSendMessage type; the default pairs the buffer
	 * with this container.
	 */
	protected IntermediateSendMessage createIntermediateMessage(Buffer buffer) throws IOException {
		return new IntermediateSendMessage(buffer, this);
	}

	/**
	 * Default answers for subclasses to override: no expiry, no batching, not a subscription
	 * message.
	 */
	public boolean canBatch() {
		return false;
	}

	public boolean isSubscriptionMessage() {
		return false;
	}

	public void setEnqueuedTime(long enqueuedTime) {
		this.enqueuedTime = enqueuedTime;
	}

	public void setDequeuedTime(long dequeuedTime) {
		this.dequeuedTime = dequeuedTime;
	}

	public void setProcessedTime(long processedTime) {
		this.processedTime = processedTime;
	}

	/**
	 * For enqueued 1000, dequeued 1500 and processed 1800, queued time is 500, executed 300 and
	 * elapsed 800; elapsed always equals queued plus executed.
	 */
	public long getQueuedTime() {
		return dequeuedTime - enqueuedTime;
	}

	public long getExecutedTime() {
		return processedTime - dequeuedTime;
	}

	public long getElapsedTime() {
		return processedTime - enqueuedTime;
	}

	public Object getHandleScope() {
		return scope;
	}

	public void setHandleScope(Object scope) {
		this.scope = scope;
	}

	public MetaHeader getMetaHeader() {
		return metaHeader;
	}
	
	/**
	 * The length is whatever the meta header records; this class never computes it.
	 */
	public int getTotalLength() {
		return metaHeader.getTotalLength();
	}

	/*
	 * MetaHeader methods
	 */
	public boolean isSetBroker() {
		return metaHeader.isSetBroker();
	}
	
	public short getBrokerID() {
		return metaHeader.getBrokerID();
	}
	
	public void setBrokerID(short brokerID) {
		metaHeader.setBrokerID(brokerID);
	}
	
	public byte getTargetID() {
		return metaHeader.getTargetID();
	}
	
	public byte getLocalTargetID() {
		return metaHeader.getLocalTargetID();
	}
	
	public void setTargetID(byte targetID) {
		metaHeader.setTargetID(targetID);
	}
	
	public long getEntryID() {
		return metaHeader.getEntryID();
	}
	
	public void setEntryID(long entryID) {
		metaHeader.setEntryID(entryID);
	}
	
	public int getConnectionID() {
		return metaHeader.getConnectionID();
	}
	
	public void setConnectionID(int connectionID) {
		metaHeader.setConnectionID(connectionID);
	}
	
	public int getSessionID() {
		return metaHeader.getSessionID();
	}
	
	public void setSessionID(int id) {
		metaHeader.setSessionID(id);
	}
	
	public int getConsumerID() {
		return metaHeader.getConsumerID();
	}
	
	public void setConsumerID(int id) {
		metaHeader.setConsumerID(id);
	}
	
	public int getProducerID() {
		return metaHeader.getProducerID();
	}
	
	public void setProducerID(int id) {
		metaHeader.setProducerID(id);
	}
	
	public boolean isAdminMessage() {
		return metaHeader.isAdminMessage();
	}

	public boolean isRecovered() {
		return metaHeader.isRecovered();
	}

	public void setRecovered(boolean flag) {
		metaHeader.setRecovered(flag);
	}

	public boolean isDirect() {
		return metaHeader.isDirect();
	}

	public void setDirect(boolean flag) {
		metaHeader.setDirect(flag);
	}

	public boolean isDelayed() {
		return metaHeader.isDelayed();
	}

	public void setDelayed(boolean flag) {
		metaHeader.setDelayed(flag);
	}

	public boolean isSent() {
		return metaHeader.isSent();
	}

	public void setSent(boolean flag) {
		metaHeader.setSent(flag);
	}

	public boolean isIgnored() {
		return metaHeader.isIgnored();
	}

	public void setIgnored(boolean flag) {
		metaHeader.setIgnored(flag);
	}
	
	public short getGroupID() {
		return metaHeader.getGroupID();
	}

	public void setGroupID(short groupID) {
		metaHeader.setGroupID(groupID);
	}

	public int getGroupSequence() {
		return metaHeader.getGroupSequence();
	}

	public void setGroupSequence(int groupSeq) {
		metaHeader.setGroupSequence(groupSeq);
	}
	
	public boolean isGroupedMessage() {
		return metaHeader.isGroupedMessage();
	}

	public boolean isBatched() {
		return metaHeader.isBatched();
	}

	public void setBatched(boolean flag) {
		metaHeader.setBatched(flag);
	}
	
	public void setGroupEOF() {
		metaHeader.setGroupEOF();
	}

	public boolean isGroupEOF() {
		return metaHeader.isGroupEOF();
	}
	
	public short getPartialID() {
		return metaHeader.getPartialID();
	}
	
	public void setPartialID(short partialID) {
		metaHeader.setPartialID(partialID);
	}
	
	public int getPartialSequence() {
		return metaHeader.getPartialSequence();
	}
	
	public void setPartialSequence(int sequence) {
		metaHeader.setPartialSequence(sequence);
	}
	
	public boolean isPartialMessage() {
		return metaHeader.isPartialMessage();
	}
	
	public void setPartialEOF() {
		metaHeader.setPartialEOF();
	}
	
	public boolean isPartialEOF() {
		return metaHeader.isPartialEOF();
	}
	
	public boolean isEOF() {
		return metaHeader.isEOF();
	}
	
	public byte getMessageType() {
		return metaHeader.getMessageType();
	}
	
	public int getObserverID() {
		return metaHeader.getObserverID();
	}
	
	public void setObserverID(int id) {
		metaHeader.setObserverID(id);
	}
	
	public void setRequestFlag(boolean flag) {
		metaHeader.setRequestFlag(flag);
	}
	
	public void setObserved(boolean flag) {
		metaHeader.setObserved(flag);
	}
	
	public boolean isNotifyMessage() {
		return metaHeader.isNotifyMessage();
	}
	
	public boolean isRequestMessage() {
		return metaHeader.isRequestMessage();
	}
	
	public boolean isReplyMessage() {
		return metaHeader.isReplyMessage();
	}
	
	public boolean isRouting() {
		return metaHeader.isRouting();
	}
	
	public boolean isServerRouting() {
		return metaHeader.isServerRouting();
	}
	
	public void setServerRouting(boolean flag) {
		metaHeader.setServerRouting(flag);
	}
	
	public boolean isClientRouting() {
		return metaHeader.isClientRouting();
	}

	public void setClientRouting(boolean flag) {
		metaHeader.setClientRouting(flag);
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Also resets refreshedVersion, so isSameVersion is true until setRefreshedVersion records a
	 * different value.
	 */
	public void setVersion(int version) {
		this.refreshedVersion = this.version = version;
	}

	public void setRefreshedVersion(int refreshedVersion) {
		this.refreshedVersion = refreshedVersion;
	}

	public int getRefreshedVersion() {
		return refreshedVersion;
	}

	public boolean isSameVersion() {
		return version == refreshedVersion;
	}

	/**
	 * Defaults: not cancelled on reconnect, write optimization on, and onBeforeSending lets every
	 * message go out.
	 */
	public boolean isCancelOnReconnect() {
		return false;
	}

	public boolean isWriteOptimize() {
		return true;
	}

	public boolean onBeforeSending(JMSEntry entry) {
		return true;
	}

	/**
	 * Empty, as are onResurrect and onWritten, for subclasses to fill.
	 */
	public void onReconnect(JMSEntry entry) {
	}

	/**
	 * A request message the entry no longer accepts is marked ignored and keeps its old broker and
	 * entry IDs; any other message takes the entry's broker and ID and has its sent flag cleared.
	 */
	public void onRecover(boolean master, JMSEntry entry) {
		if (isRequestMessage() && !entry.isValidRequest(this)) {
			setIgnored(true);
			return;
		}
		
		setBrokerID(entry.getBrokerID());
		setEntryID(entry.getId());
		setSent(false);
	}

	public void onResurrect(boolean master, JMSEntry entry) {
	}

	public void onWritten(JMSEntry entry) {
	}

	public MessageEventListener getEventListener() {
		return eventListener;
	}

	public void setEventListener(MessageEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Same effect as setEventListener(null).
	 */
	public void removeEventListener() {
		this.eventListener = null;
	}

	/*
	 * to String methods
	 */
	@Override
	public String toString() {
		return metaHeader.toString();
	}

	/**
	 * Longer form than toString, putting the meta header's dumpString inside a
	 * MessageContainer[...] wrapper.
	 */
	public String dumpString() {
		StringBuilder buf = new StringBuilder("MessageContainer[");
		buf.append("metaHeader=").append(metaHeader.dumpString());
		buf.append("]");
		return buf.toString();
	}
}
