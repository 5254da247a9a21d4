package jeus.jms.common.comm;

/**
 * State of a connection's writer. ACTIVE and CLOSING write; RECOVER holds the writes back while
 * the connection is being recovered; CLOSED ends them. A closing connection only goes on to
 * closed; a closed one may be recovered or become active again with a new transport.
 */
public enum ConnectionState {
	ACTIVE, RECOVER, CLOSING, CLOSED;

	public boolean isChangeableTo(ConnectionState next) {
		switch (this) {
		case ACTIVE:
			return true;
		case RECOVER:
			return next != RECOVER;
		case CLOSING:
			return next == CLOSED || next == CLOSING;
		default:
			return next != CLOSING;
		}
	}
}
