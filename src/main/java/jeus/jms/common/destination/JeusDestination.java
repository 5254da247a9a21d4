/*
 * Extends a destination identity with per-destination settings: consumer and message limits,
 * marks, a pending limit, a resume dispatch factor, message-group options, and fields such as a
 * dead letter name, an expiration policy and a redelivery delay. Its wire form appends only the
 * export name, consumer limit, low mark, high mark and limit after the parent's full form, so the
 * other settings, the id included, are not carried by writeExternal. getReference lets the
 * subclass create the JNDI Reference and adds the broker and local names that DestinationOF reads
 * back.
 */
package jeus.jms.common.destination;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.naming.Reference;
import javax.naming.Referenceable;

import jeus.jms.server.manager.policy.ExpirationPolicy;
import jeus.util.ProtocolUtil;

public abstract class JeusDestination extends DestinationIdentity implements Referenceable, Cloneable {
	public static final int DEFAULT_MAX_PENDING_LIMIT = Integer.MAX_VALUE;
	public static final float DEFAULT_RESUME_DISPATCH_FACTOR = 0.4F;
	/**
	 * Each constructor applies these defaults: Integer.MAX_VALUE for the limits and 0 for the low
	 * mark.
	 */
	private static final int consumerLimitDefault = Integer.MAX_VALUE;
	private static final int lowMarkDefault = 0;
	private static final int highMarkDefault = Integer.MAX_VALUE;
	private static final int limitDefault = Integer.MAX_VALUE;
	private long id;
	private String exportName;
	private int consumerLimit;
	private int lowMark;
	private int highMark;
	private int limit;
	private int maxPendingLimit;
	private float resumeDispatchFactor;
	private boolean messageGroupPass;
	private long messageGroupExpirationTime;
	/**
	 * Transient fields are skipped by Java serialization; since constructors of this Serializable
	 * class don't run on deserialization, these come back as null, 0 or false, so valid reads
	 * false rather than true.
	 */
	private transient String deadLetterDestinationName;
	private transient ExpirationPolicy expirationPolicy;
	private transient long redeliveryDelay;
	private transient long overridingExpirationTime;
	private transient boolean valid;
	private transient long leastValidID;
	private transient boolean recovered;
	private transient boolean dynamic;

	public JeusDestination() {
		// The three constructors set the same defaults field by field and have to be kept in step
		// when a default changes.
		this.consumerLimit = consumerLimitDefault;
		this.lowMark = lowMarkDefault;
		this.highMark = highMarkDefault;
		this.limit = limitDefault;
		this.maxPendingLimit = DEFAULT_MAX_PENDING_LIMIT;
		this.resumeDispatchFactor = DEFAULT_RESUME_DISPATCH_FACTOR;
		this.messageGroupPass = true;
		this.messageGroupExpirationTime = -1L;
		this.redeliveryDelay = 0L;
		this.overridingExpirationTime = 0L;
		this.valid = true;
		this.recovered = false;
		this.dynamic = false;
	}

	public JeusDestination(byte type) {
		super(type);
		this.consumerLimit = consumerLimitDefault;
		this.lowMark = lowMarkDefault;
		this.highMark = highMarkDefault;
		this.limit = limitDefault;
		this.maxPendingLimit = DEFAULT_MAX_PENDING_LIMIT;
		this.resumeDispatchFactor = DEFAULT_RESUME_DISPATCH_FACTOR;
		this.messageGroupPass = true;
		this.messageGroupExpirationTime = -1L;
		this.redeliveryDelay = 0L;
		this.overridingExpirationTime = 0L;
		this.valid = true;
		this.recovered = false;
		this.dynamic = false;
	}

	public JeusDestination(byte type, String brokerName, String name) {
		super(type, brokerName, name);
		this.consumerLimit = consumerLimitDefault;
		this.lowMark = lowMarkDefault;
		this.highMark = highMarkDefault;
		this.limit = limitDefault;
		this.maxPendingLimit = DEFAULT_MAX_PENDING_LIMIT;
		this.resumeDispatchFactor = DEFAULT_RESUME_DISPATCH_FACTOR;
		this.messageGroupPass = true;
		this.messageGroupExpirationTime = -1L;
		this.redeliveryDelay = 0L;
		this.overridingExpirationTime = 0L;
		this.valid = true;
		this.recovered = false;
		this.dynamic = false;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getLeastValidID() {
		return this.leastValidID;
	}

	public void setLeastValidID(long leastValidID) {
		this.leastValidID = leastValidID;
	}

	public boolean isDynamic() {
		return this.dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getExportName() {
		return this.exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public int getConsumerLimit() {
		return this.consumerLimit;
	}

	public void setConsumerLimit(int consumerLimit) {
		this.consumerLimit = consumerLimit;
	}

	public int getHighMark() {
		return this.highMark;
	}

	public void setHighMark(int highMark) {
		this.highMark = highMark;
	}

	public int getLimit() {
		return this.limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public float getResumeDispatchFactor() {
		return this.resumeDispatchFactor;
	}

	public void setResumeDispatchFactor(float resumeDispatchFactor) {
		// Zero and negative factors are rejected; the default is 0.4.
		if (resumeDispatchFactor <= 0.0F) {
			throw new IllegalArgumentException("Resume dispatch factory must be greater than zero.");
		} else {
			this.resumeDispatchFactor = resumeDispatchFactor;
		}
	}

	public boolean isMessageGroupPass() {
		return this.messageGroupPass;
	}

	public void setMessageGroupPass(boolean messageGroupPass) {
		this.messageGroupPass = messageGroupPass;
	}

	public long getMessageGroupExpirationTime() {
		return this.messageGroupExpirationTime;
	}

	public void setMessageGroupExpirationTime(long messageGroupExpirationTime) {
		this.messageGroupExpirationTime = messageGroupExpirationTime;
	}

	public long getRedeliveryDelay() {
		return this.redeliveryDelay;
	}

	public void setRedeliveryDelay(long redeliveryDelay) {
		this.redeliveryDelay = redeliveryDelay;
	}

	public long getOverridingExpirationTime() {
		return this.overridingExpirationTime;
	}

	public void setOverridingExpirationTime(long overridingExpirationTime) {
		this.overridingExpirationTime = overridingExpirationTime;
	}

	public int getMaxPendingLimit() {
		return this.maxPendingLimit;
	}

	public void setMaxPendingLimit(int maxPendingLimit) {
		// Zero or less is rejected, so the smallest accepted limit is 1.
		if (maxPendingLimit <= 0) {
			throw new IllegalArgumentException("Maximum pending limit must be greater than zero.");
		} else {
			this.maxPendingLimit = maxPendingLimit;
		}
	}

	public boolean isValid() {
		return this.valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isRecovered() {
		return this.recovered;
	}

	public void setRecovered(boolean recovered) {
		this.recovered = recovered;
	}

	public String getDeadLetterDestinationName() {
		return this.deadLetterDestinationName;
	}

	public void setDeadLetterDestinationName(String deadLetterDestinationName) {
		this.deadLetterDestinationName = deadLetterDestinationName;
	}

	public ExpirationPolicy getExpirationPolicy() {
		return this.expirationPolicy;
	}

	public void setExpirationPolicy(ExpirationPolicy expirationPolicy) {
		this.expirationPolicy = expirationPolicy;
	}

	public void readExternal(DataInput in) throws IOException {
		// The parent's full form, temporary fields included, comes first, then the five local
		// fields in the same order writeExternal writes them.
		super.readExternal(in);
		this.exportName = ProtocolUtil.readString(in);
		this.consumerLimit = in.readInt();
		this.lowMark = in.readInt();
		this.highMark = in.readInt();
		this.limit = in.readInt();
	}

	public void writeExternal(DataOutput out) throws IOException {
		super.writeExternal(out);
		ProtocolUtil.writeString(this.exportName, out);
		out.writeInt(this.consumerLimit);
		out.writeInt(this.lowMark);
		out.writeInt(this.highMark);
		out.writeInt(this.limit);
	}

	public Reference getReference() {
		// createReference supplies the subclass's Reference, and addReferenceInfo inserts
		// brokerName and localName at positions 0 and 1.
		Reference ref = this.createReference();
		this.addReferenceInfo(ref);
		return ref;
	}

	abstract protected Reference createReference();

	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the expiration policy object with
		// the original.
		return super.clone();
	}

	public String toString() {
		// Adds the id to the parent's format, for example Q(7:b1:orders) for a queue with id 7,
		// broker b1 and local name orders.
		return this.getDestinationType() + "(" + this.getId() + ":" + this.getBrokerName() + ":" + this.getLocalName()
				+ ")";
	}
}
