// Stand-in for the host application server's JAXB binding of an exported JMS message (the
// export and import of messages): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsMapBodyType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "entry")
	protected List<JmsEntryType> entry;

	public List<JmsEntryType> getEntry() {
		if (entry == null)
			entry = new ArrayList<JmsEntryType>();
		return entry;
	}

	public boolean isSetEntry() {
		return entry != null && !entry.isEmpty();
	}
}
