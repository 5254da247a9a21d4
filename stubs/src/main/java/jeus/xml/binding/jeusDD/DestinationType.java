// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DestinationType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "export-name")
	protected String exportName;
	@XmlElement(name = "type")
	protected DestinationTypeType type;
	/** A topic with a multicast address is delivered over UDP to that address and port too. */
	@XmlElement(name = "multicast-address")
	protected String multicastAddress;
	@XmlElement(name = "multicast-port")
	protected int multicastPort;
	@XmlElement(name = "buffer-size")
	protected int bufferSize;
	@XmlElement(name = "thread-pool-min-size")
	protected int threadPoolMinSize;
	@XmlElement(name = "thread-pool-max-size")
	protected int threadPoolMaxSize;
	/** false holds a message group until all of it is there; unset lets grouped messages pass. */
	@XmlElement(name = "message-group-pass")
	protected Boolean messageGroupPass;
	/** Milliseconds a held message group may wait for its rest; unset waits without limit. */
	@XmlElement(name = "message-group-expiration-time")
	protected Long messageGroupExpirationTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public boolean isSetExportName() {
		return exportName != null;
	}

	public DestinationTypeType getType() {
		return type;
	}

	public void setType(DestinationTypeType type) {
		this.type = type;
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getThreadPoolMinSize() {
		return threadPoolMinSize;
	}

	public int getThreadPoolMaxSize() {
		return threadPoolMaxSize;
	}

	public boolean isMessageGroupPass() {
		return messageGroupPass == null || messageGroupPass;
	}

	public long getMessageGroupExpirationTime() {
		return messageGroupExpirationTime == null ? -1L : messageGroupExpirationTime;
	}
}
