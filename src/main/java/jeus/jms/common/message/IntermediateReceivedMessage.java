package jeus.jms.common.message;

import jeus.io.buffer.Buffer;

/**
 * A packet as it came off the wire: its meta header, read, and the rest still raw.
 */
public class IntermediateReceivedMessage {
	private final MetaHeader metaHeader;
	private final Buffer rawPacket;

	public IntermediateReceivedMessage(MetaHeader metaHeader, Buffer rawPacket) {
		this.metaHeader = metaHeader;
		this.rawPacket = rawPacket;
	}

	public MetaHeader getMetaHeader() {
		return metaHeader;
	}

	public Buffer getRawPacket() {
		return rawPacket;
	}
}
