// Stand-in for the host application server's iterator over the parts of one outgoing packet;
// next() gives a Buffer, a Buffer[] (null elements skipped) or a byte[].
package jeus.io.handler;

public interface PacketIterator {
	void beginIteration();

	boolean hasNext();

	Object next();
}
