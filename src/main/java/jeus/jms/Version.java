package jeus.jms;

import java.io.Serializable;

/**
 * A protocol version as major and minor numbers. On the wire and in the stores it travels as one
 * long: the major number in the high 32 bits, the minor number in the low 32 bits.
 */
public final class Version implements Comparable<Version>, Serializable {
	private static final long serialVersionUID = 1L;

	/** The version this provider speaks. */
	public static final Version PROVIDER_VERSION = new Version(2, 4);

	/** Stands for a version the peer did not report. */
	public static final Version AMBIGUOUS_VERSION = new Version(0, 0);

	private final int major;
	private final int minor;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public Version(long value) {
		this((int) (value >>> 32), (int) value);
	}

	public long toLong() {
		return ((long) major << 32) | (minor & 0xffffffffL);
	}

	@Override
	public int compareTo(Version other) {
		if (major != other.major)
			return major < other.major ? -1 : 1;
		return minor < other.minor ? -1 : (minor == other.minor ? 0 : 1);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return major * 31 + minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
