/*
 * An immutable, serializable snapshot of one connected client for management views. It holds the
 * entry name, the client's remote address and the start time passed in by the caller.
 */
package jeus.jms.server.mbean;

import java.io.Serializable;

/**
 * What the engine tells about a connected client.
 */
public class JMSClientEntryInfo implements Serializable {
	private static final long serialVersionUID = -6408839461617063174L;

	private final String entryName;
	private final String remoteAddress;
	private final long startTime;

	/**
	 * The values are stored exactly as given. Nothing is checked or converted.
	 */
	public JMSClientEntryInfo(String entryName, String remoteAddress, long startTime) {
		this.entryName = entryName;
		this.remoteAddress = remoteAddress;
		this.startTime = startTime;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public long getStartTime() {
		return startTime;
	}
}
