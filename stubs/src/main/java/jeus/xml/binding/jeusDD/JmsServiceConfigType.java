// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// A JMS service channel. Without a listener name, or with an unknown one, it uses the server's
// base listener. The client keep-alive timeout is in seconds, 0 for none.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsServiceConfigType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "listener-name")
	protected String listenerName;
	@XmlElement(name = "virtual-listener")
	protected VirtualListenerType virtualListener;
	@XmlElement(name = "client-limit")
	protected Integer clientLimit;
	@XmlElement(name = "client-keepalive-timeout")
	protected Integer clientKeepaliveTimeout;
	@XmlElement(name = "check-security")
	protected Boolean checkSecurity;

	public String getName() {
		return name;
	}

	public String getListenerName() {
		return listenerName;
	}

	public VirtualListenerType getVirtualListener() {
		return virtualListener;
	}

	public boolean isSetVirtualListener() {
		return virtualListener != null;
	}

	public int getClientLimit() {
		return clientLimit == null ? Integer.MAX_VALUE : clientLimit;
	}

	public int getClientKeepaliveTimeout() {
		return clientKeepaliveTimeout == null ? 0 : clientKeepaliveTimeout;
	}

	public boolean isCheckSecurity() {
		return checkSecurity != null && checkSecurity;
	}
}
