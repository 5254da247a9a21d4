// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// The failover check timeout is in seconds.
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsServerType {
	@XmlElement(name = "failover-check-count")
	protected Integer failoverCheckCount;
	@XmlElement(name = "failover-check-timeout")
	protected Long failoverCheckTimeout;
	@XmlElement(name = "event-manager")
	protected String eventManager;
	@XmlElement(name = "thread-pool")
	protected JmsThreadPoolType threadPool;
	@XmlElement(name = "service-config")
	protected List<JmsServiceConfigType> serviceConfig;
	@XmlElement(name = "persistence-store")
	protected JmsPersistenceStoreType persistenceStore;
	@XmlElement(name = "connection-factory")
	protected List<ConnectionFactoryType> connectionFactory;
	@XmlElement(name = "message-sort")
	protected List<MessageSortType> messageSort;

	public int getFailoverCheckCount() {
		return failoverCheckCount == null ? 3 : failoverCheckCount;
	}

	public Long getFailoverCheckTimeout() {
		return failoverCheckTimeout == null ? Long.valueOf(10L) : failoverCheckTimeout;
	}

	public String getEventManager() {
		return eventManager;
	}

	public boolean isSetEventManager() {
		return eventManager != null;
	}

	public JmsThreadPoolType getThreadPool() {
		return threadPool;
	}

	public boolean isSetThreadPool() {
		return threadPool != null;
	}

	public List<JmsServiceConfigType> getServiceConfig() {
		if (serviceConfig == null)
			serviceConfig = new ArrayList<JmsServiceConfigType>();
		return serviceConfig;
	}

	public JmsPersistenceStoreType getPersistenceStore() {
		return persistenceStore;
	}

	public List<ConnectionFactoryType> getConnectionFactory() {
		if (connectionFactory == null)
			connectionFactory = new ArrayList<ConnectionFactoryType>();
		return connectionFactory;
	}

	public List<MessageSortType> getMessageSort() {
		if (messageSort == null)
			messageSort = new ArrayList<MessageSortType>();
		return messageSort;
	}
}
