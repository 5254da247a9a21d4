// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// A relative base directory is taken from the domain's root directory; none means the server's
// workspace. The log file size is in bytes.
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsJournalStoreType {
	@XmlElement(name = "base-dir")
	protected String baseDir;
	@XmlElement(name = "initial-log-file-count")
	protected Integer initialLogFileCount;
	@XmlElement(name = "max-log-file-count")
	protected Integer maxLogFileCount;
	@XmlElement(name = "log-file-size")
	protected Long logFileSize;
	@XmlElement(name = "destination-table")
	protected String destinationTable;
	@XmlElement(name = "durable-subscription-table")
	protected String durableSubscriptionTable;
	@XmlElement(name = "property")
	protected List<PropertyType> property;

	public String getBaseDir() {
		return baseDir;
	}

	public int getInitialLogFileCount() {
		return initialLogFileCount == null ? 2 : initialLogFileCount;
	}

	public int getMaxLogFileCount() {
		return maxLogFileCount == null ? 10 : maxLogFileCount;
	}

	public long getLogFileSize() {
		return logFileSize == null ? 16L * 1024 * 1024 : logFileSize;
	}

	public String getDestinationTable() {
		return destinationTable;
	}

	public boolean isSetDestinationTable() {
		return destinationTable != null;
	}

	public String getDurableSubscriptionTable() {
		return durableSubscriptionTable;
	}

	public boolean isSetDurableSubscriptionTable() {
		return durableSubscriptionTable != null;
	}

	public List<PropertyType> getProperty() {
		if (property == null)
			property = new ArrayList<PropertyType>();
		return property;
	}

	public boolean isSetProperty() {
		return property != null && !property.isEmpty();
	}
}
