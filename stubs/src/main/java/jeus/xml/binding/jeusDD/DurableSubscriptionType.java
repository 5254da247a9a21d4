// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DurableSubscriptionType {
	@XmlElement(name = "client-id")
	protected String clientId;
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "destination-name")
	protected String destinationName;
	@XmlElement(name = "message-selector")
	protected String messageSelector;
	@XmlElement(name = "shared")
	protected Boolean shared;

	public String getClientId() {
		return clientId;
	}

	public String getName() {
		return name;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getMessageSelector() {
		return messageSelector;
	}

	public boolean isShared() {
		return shared != null && shared;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}
}
