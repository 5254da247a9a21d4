package jeus.jms.common.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array stream whose buffer can be read in place, without the copy toByteArray makes.
 */
public class JMSByteArrayOutputStream extends ByteArrayOutputStream {

	public JMSByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * Continues writing after the first count bytes of the given array.
	 */
	public JMSByteArrayOutputStream(byte[] data, int count) {
		super(0);
		this.buf = data;
		this.count = count;
	}

	public byte[] getBuffer() {
		return buf;
	}

	public int getValidBytesCount() {
		return count;
	}
}
