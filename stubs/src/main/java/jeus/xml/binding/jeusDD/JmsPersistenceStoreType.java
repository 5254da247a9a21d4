// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// Without jdbc or journal the broker keeps its messages in memory.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsPersistenceStoreType {
	@XmlElement(name = "jdbc")
	protected JmsJdbcStoreType jdbc;
	@XmlElement(name = "journal")
	protected JmsJournalStoreType journal;

	public JmsJdbcStoreType getJdbc() {
		return jdbc;
	}

	public boolean isSetJdbc() {
		return jdbc != null;
	}

	public JmsJournalStoreType getJournal() {
		return journal;
	}

	public boolean isSetJournal() {
		return journal != null;
	}
}
