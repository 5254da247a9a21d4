// Stand-in for the host application server's settings of a TCP transport: the plug-ins named by
// class, the virtual id of the channel, the I/O mode and SSL.
package jeus.transport.jeus;

import jeus.io.protocol.ssl.SSLConfig;
import jeus.transport.TransportConfig;

public class JEUSTransportConfig extends TransportConfig {
	private String socketIDFactory;
	private String streamContentHandlerCreatorFactory;
	private String virtualID;
	private IoType ioType = IoType.BLOCKING;
	private SSLConfig sslConfig;
	private boolean disableLocalConnect;

	public String getSocketIDFactory() {
		return socketIDFactory;
	}

	public void setSocketIDFactory(String className) {
		this.socketIDFactory = className;
	}

	public String getStreamContentHandlerCreatorFactory() {
		return streamContentHandlerCreatorFactory;
	}

	public void setStreamContentHandlerCreatorFactory(String className) {
		this.streamContentHandlerCreatorFactory = className;
	}

	public String getVirtualID() {
		return virtualID;
	}

	public void setVirtualID(String virtualID) {
		this.virtualID = virtualID;
	}

	public IoType getIoType() {
		return ioType;
	}

	public void setIoType(IoType ioType) {
		this.ioType = ioType;
	}

	public SSLConfig getSSLConfig() {
		return sslConfig;
	}

	public void setSSLConfig(SSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

	/** In-VM connections are never taken here: every connection is a socket. */
	public boolean isDisableLocalConnect() {
		return disableLocalConnect;
	}

	public void setDisableLocalConnect(boolean disableLocalConnect) {
		this.disableLocalConnect = disableLocalConnect;
	}
}
