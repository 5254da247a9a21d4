/*
 * Tracks one counter per broker name. The TreeMap keeps the names sorted, so the serialized form,
 * toString and snapshots always list brokers in the same order. Every method that touches the
 * counters is synchronized on the clock. merge reads the other clock through a snapshot copy.
 */
package jeus.jms.extension.ordering;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * One counter per broker that published messages of a global order key; a message carries the
 * clock of its key at the time it was published.
 */
public class VectorClock implements Serializable {
	private final TreeMap<String, Long> counters = new TreeMap<String, Long>();

	/**
	 * A broker with no counter yet starts at 1. The clock itself is returned, so a call can be
	 * chained, as with increment(...).copy().
	 */
	public synchronized VectorClock increment(String brokerName) {
		Long count = counters.get(brokerName);
		counters.put(brokerName, count == null ? 1L : count + 1L);
		return this;
	}

	/**
	 * Takes, for each broker, the higher of the two counters.
	 */
	public synchronized void merge(VectorClock other) {
		for (Map.Entry<String, Long> entry : other.snapshot().entrySet()) {
			Long count = counters.get(entry.getKey());
			// Example: this {A=2, B=5} merged with {A=3} becomes {A=3, B=5}.
			if (count == null || count < entry.getValue()) {
				counters.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized VectorClock copy() {
		VectorClock copy = new VectorClock();
		copy.counters.putAll(counters);
		return copy;
	}

	private synchronized Map<String, Long> snapshot() {
		return new TreeMap<String, Long>(counters);
	}

	public synchronized byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Layout: the counter count, then each broker name as modified UTF-8 followed by its
			// long counter. fromByteArray reads this back in the same order.
			out.writeInt(counters.size());
			for (Map.Entry<String, Long> entry : counters.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeLong(entry.getValue());
			}
			out.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	public static VectorClock fromByteArray(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		VectorClock clock = new VectorClock();
		for (int i = in.readInt(); i > 0; i--) {
			clock.counters.put(in.readUTF(), in.readLong());
		}
		return clock;
	}

	@Override
	public boolean equals(Object obj) {
		// Two clocks are equal when they hold the same broker-to-counter entries.
		return obj instanceof VectorClock && ((VectorClock) obj).snapshot().equals(snapshot());
	}

	@Override
	public int hashCode() {
		return snapshot().hashCode();
	}

	@Override
	public String toString() {
		return "VectorClock" + snapshot();
	}
}
