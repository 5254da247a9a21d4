package jeus.jms.extension.ordering;

/**
 * A message's place in its global order: the clock it was published with, and whether it has been
 * let through to distribution. The store reference is where a store kept it, if any.
 */
public class GlobalOrderStatus {
	private Object storeReference;
	private VectorClock clock;
	private long id;
	private volatile boolean readyToDistribute;

	public GlobalOrderStatus(Object storeReference, VectorClock clock, long id) {
		this.storeReference = storeReference;
		this.clock = clock;
		this.id = id;
	}

	public GlobalOrderStatus(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public VectorClock getClock() {
		return clock;
	}

	public void setClock(VectorClock clock) {
		this.clock = clock;
	}

	public boolean isReadyToDistribute() {
		return readyToDistribute;
	}

	public void setReadyToDistribute() {
		this.readyToDistribute = true;
	}

	public Object getStoreReference() {
		return storeReference;
	}

	public void setStoreReference(Object storeReference) {
		this.storeReference = storeReference;
	}

	@Override
	public String toString() {
		return "GlobalOrderStatus[" + id + ":" + clock + (readyToDistribute ? ":ready" : "") + "]";
	}
}
