package jeus.jms.common.destination;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes the destination fields of a message header: a presence flag, then the
 * identity.
 */
public class DestinationFactory {

	public static DestinationIdentity readDestination(DataInput in) throws IOException {
		if (!in.readBoolean())
			return null;
		DestinationIdentity destination = new DestinationIdentity();
		destination.readIdentity(in);
		return destination;
	}

	public static void writeDestination(DestinationIdentity destination, DataOutput out) throws IOException {
		out.writeBoolean(destination != null);
		if (destination != null)
			destination.writeIdentity(out);
	}
}
