// Stand-in for the host application server's settings of a shared listener. The stand-in listens
// without SSL.
package jeus.transport.unification;

public class UnifiedTransportConfig {
	private volatile UnifiedTransportIoType ioType = UnifiedTransportIoType.NON_BLOCKING;

	public UnifiedTransportIoType getIoType() {
		return ioType;
	}

	/** Applies to the connections accepted afterwards. */
	public void setIoType(UnifiedTransportIoType ioType) {
		this.ioType = ioType;
	}

	public boolean isEnableSSL() {
		return false;
	}
}
