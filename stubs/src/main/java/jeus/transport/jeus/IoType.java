// Stand-in for the host application server's I/O mode of a TCP transport.
package jeus.transport.jeus;

public enum IoType {
	BLOCKING, NON_BLOCKING
}
