package jeus.jms.common.message;

import java.io.IOException;

/**
 * A packet does not begin with the meta header's magic number, so it is not a JMS packet or the
 * stream lost its place.
 */
public class InvalidMagicNumberException extends IOException {
	private static final long serialVersionUID = 1L;

	public InvalidMagicNumberException(String message) {
		super(message);
	}
}
