// Stand-in for the host application server's I/O mode of a shared listener's connections.
package jeus.transport.unification;

public enum UnifiedTransportIoType {
	BLOCKING, NON_BLOCKING
}
