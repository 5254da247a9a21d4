// Stand-in for the host application server's transport layer: a failure to bind, connect or send.
package jeus.transport;

import java.io.IOException;

public class TransportException extends IOException {
	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
