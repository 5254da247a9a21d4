package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.admin.AdminMessage;

/**
 * Addresses an AdminMessage to one server, or, on arrival, names the server it came from. Only the
 * wrapped message goes on the wire. The wrapper shares the wrapped message's MetaHeader, so the
 * observer ID and the request flag set on either belong to both.
 */
public class MessageWrapper extends AdminMessage {
	private final AdminMessage wrapped;
	private final String destination;

	private MessageWrapper(AdminMessage wrapped, String destination) {
		super(wrapped.getMetaHeader(), wrapped.getOperationID());
		this.wrapped = wrapped;
		this.destination = destination;
	}

	public static MessageWrapper wrapForServer(AdminMessage message, String serverName) {
		return new MessageWrapper(message, serverName);
	}

	public AdminMessage getWrapped() {
		return wrapped;
	}

	public String getDestination() {
		return destination;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		wrapped.readBody(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		wrapped.writeBody(out);
	}

	@Override
	public String toString() {
		return wrapped + "@" + destination;
	}
}
