// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// The maximum number of session threads is unset unless configured.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ConnectionFactoryType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "export-name")
	protected String exportName;
	@XmlElement(name = "type")
	protected ConnectionFactoryTypeType type;
	@XmlElement(name = "client-id")
	protected String clientId;
	@XmlElement(name = "max-session-thread")
	protected Integer maxSessionThread;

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

	public ConnectionFactoryTypeType getType() {
		return type == null ? ConnectionFactoryTypeType.NONXA : type;
	}

	public void setType(ConnectionFactoryTypeType type) {
		this.type = type;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public Integer getMaxSessionThread() {
		return maxSessionThread;
	}

	public void setMaxSessionThread(Integer maxSessionThread) {
		this.maxSessionThread = maxSessionThread;
	}

	public boolean isSetMaxSessionThread() {
		return maxSessionThread != null;
	}
}
