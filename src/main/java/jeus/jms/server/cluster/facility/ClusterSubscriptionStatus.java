/*
 * Serializable record of whether a subscription is active, plus the time in milliseconds when the
 * record was made. readExternal reads fields in the same order writeExternal writes them.
 */
package jeus.jms.server.cluster.facility;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.ISerializable;

public class ClusterSubscriptionStatus implements ISerializable {
	private boolean active;
	private long updateTime;
	
	/**
	 * Leaves active false and updateTime 0 until readExternal fills them.
	 */
	public ClusterSubscriptionStatus() {
	}
	
	public ClusterSubscriptionStatus(boolean active) {
		this.active = active;
		this.updateTime = System.currentTimeMillis();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public long getUpdateTime() {
		return updateTime;
	}
	
	@Override
	public void readExternal(DataInput in) throws IOException {
		active = in.readBoolean();
		updateTime = in.readLong();
	}
	
	@Override
	public void writeExternal(DataOutput out) throws IOException {
		out.writeBoolean(active);
		out.writeLong(updateTime);
	}
		
	@Override
	public String toString() {
		return "active:" + active;
	}
}
