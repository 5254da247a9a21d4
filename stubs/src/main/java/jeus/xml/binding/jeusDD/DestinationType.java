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
}
