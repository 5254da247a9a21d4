// Stand-in for the host application server's packet framing of a stream connection.
package jeus.io.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface StreamContentHandler {
	void write(Object message, OutputStream out) throws IOException;

	/**
	 * Takes one whole packet from the front of the bytes read so far (in is ready for reading);
	 * returns null, leaving in as it was, while the packet is incomplete.
	 */
	Object read(ByteBuffer in) throws IOException;
}
