package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.JMSException;

import jeus.jms.common.DestinationConstant;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.store.DestinationStore;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.util.XmlUtils;
import jeus.util.grace.GracefulShutdown;
import jeus.util.grace.GracefulnessSupport;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DestinationTypeType;
import jeus.xml.binding.jeusDD.ObjectFactory;

/**
 * DestinationUtil has many functions for dealing with DestinationManager.
 */

public class DestinationUtil implements DestinationConstant {
	/**
	 * Set by init. Managers register their MBeans under it, so init must run before create or
	 * restore.
	 */
	private static JMSResource parent = null;
	/*
	 * The IndexMap about DestinationManager using destination's id.
	 */
	private static Map<Long, DestinationManager> indexMap = new HashMap<>();
	/**
	 * Sorted by local name, so startDistribution, shutdown and getDigest visit managers in name
	 * order. exportNames maps an export name to a local name.
	 */
	private static Map<String, DestinationManager> destinations = new TreeMap<>();
	private static Map<String, String> exportNames = new HashMap<>();
	/**
	 * One lock guards all three maps. Every mutation takes the write lock so the maps change
	 * together.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	protected static final JeusLogger logger = LogUtils.getLogger(DestinationUtil.class);

	/**
	 * Initializes parent ManagedResource DestinationUtil.
	 * 
	 * @param parent
	 */
	public static void init(JMSResource parent) {
		DestinationUtil.parent = parent;
	}

	/**
	 * @return return dead letter queue.
	 */
	public static DestinationManager getDeadLetterQueue() {
		// The dead letter queue is found by its local name only, since it is never entered in
		// exportNames.
		return findLocalDestinationManager("JEUSMQ_DLQ");
	}

	/**
	 * Removes destination by destination name and shuts down its
	 * DestinationManager.
	 * 
	 * @param destName name of the destination to remove.
	 * @throws JMSException
	 */
	public static void removeDestination(String destName) throws JMSException {
		lock.writeLock().lock();
		try {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6761_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6761_LEVEL, JeusMessage_JMS5._6761, destName);
			}
			DestinationManager manager = destinations.get(destName);
			if (manager == null) {
				// Code 2233 is also used by getLocalDestinationManager for an unknown name.
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2233, destName, 3);
			}
			// Not Support Remove Durable Subscriber
			if (!manager.isQueue() && ((TopicManager) manager).hasDurableSubscriber()) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2250, destName);
			}

			DestinationStore storeMgr = PersistenceStoreManager.getInstance().getDestinationStore();

			// The checks run before anything is changed. If either throws, the destination stays
			// valid and registered.
			manager.checkConsumers();
			manager.checkTransactionInProgress();
			// The destination is invalidated in memory and in the store before its messages are
			// deleted. Its store entry is deleted only after removeAllMessages.
			manager.getDestination().setValid(false);
			storeMgr.invalidate(manager.getDestination());

			manager.removeAllMessages();
			storeMgr.delete(manager.getDestination());

			// The maps are updated only after shutdown returns. If an earlier step throws, the
			// manager remains registered.
			manager.shutdown();
			destinations.remove(destName);
			indexMap.remove(Long.valueOf(manager.getId()));
			String exportName = manager.getDestination().getExportName();
			// A null export name falls back to the local name, matching the key used when
			// creating.
			exportName = (exportName == null) ? destName : exportName;
			exportNames.remove(exportName);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Creates DestinationManager and return destinationManager
	 *
	 * @param destination destination of JMS server responsible
	 * @return the created DestinationManager
	 * @throws JMSException
	 */
	public static DestinationManager createDestinationManager(JeusDestination destination) throws JMSException {
		lock.writeLock().lock();
		try {
			// Checked again under the write lock so two concurrent creates cannot both pass.
			// ReentrantReadWriteLock lets the write-lock holder take the read lock.
			validateExistedDestination(destination.getLocalName(), destination.getExportName());
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6763_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6763_LEVEL, JeusMessage_JMS5._6763, destination.getLocalName());
			}

			DestinationStore storeMgr = PersistenceStoreManager.getInstance().getDestinationStore();
			MessageStore mStoreMgr = PersistenceStoreManager.getInstance().getMessageStore();
			// Fresh ids come from the stores. The destination id becomes the indexMap key.
			destination.setId(storeMgr.createUniqueID());
			destination.setLeastValidID(mStoreMgr.createUniqueID());

			storeMgr.insert(destination);

			DestinationManager manager = DestinationFactory.createDestinationManager(destination);
			manager.registerMBean(parent);
			destinations.put(destination.getLocalName(), manager);
			indexMap.put(manager.getId(), manager);
			String exportName = (destination.getExportName() == null) ? destination.getLocalName() : destination.getExportName();
			// The dead letter queue is left out of exportNames, so
			// findLocalDestinationManagerByExportName never returns it.
			if (!exportName.equals("JEUSMQ_DLQ"))
				exportNames.put(exportName, destination.getLocalName());
			return manager;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Creates DestinationManager and return the DestinationManager
	 *
	 * @param destination destination of JMS server responsible.
	 * @return the restored DestinationManager
	 * @throws JMSException
	 */
	public static DestinationManager restoreDestinationManager(JeusDestination destination) throws JMSException {
		// Unlike create, restore does not validate names or assign new ids or insert into the
		// store. It keeps the ids the destination already carries.
		lock.writeLock().lock();
		try {

			DestinationManager manager = DestinationFactory.createDestinationManager(destination);
			manager.registerMBean(parent);
			destinations.put(destination.getLocalName(), manager);
			indexMap.put(manager.getId(), manager);
			String exportName = (destination.getExportName() == null) ? destination.getLocalName() : destination.getExportName();
			if (!exportName.equals("JEUSMQ_DLQ"))
				exportNames.put(exportName, destination.getLocalName());
			return manager;
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns null when no destination has this local name.
	 */
	public static DestinationManager findLocalDestinationManager(String destName) {
		if (destName == null)
			return null;
		lock.readLock().lock();
		try {
			return destinations.get(destName);
		} finally {
			lock.readLock().unlock();
		}
	}

	public static DestinationManager findLocalDestinationManagerByExportName(String exportName) {
		lock.readLock().lock();
		try {
			String destName = exportNames.get(exportName);
			if (destName == null) {
				return null;
			}
			return destinations.get(destName);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Checks that no local destination already uses the given name or export
	 * name.
	 * 
	 * @param destName name of the destination to check.
	 * @param exportName export name to check; the destination name if null.
	 * @throws JMSException if the name or the export name is already in use
	 */
	public static void validateExistedDestination(String destName, String exportName) throws JMSException {
		lock.readLock().lock();
		try {
			// The local name is checked before the export name. A null export name is checked as
			// the local name.
			if (destinations.containsKey(destName))
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6, destName, 3);
			if (exportName == null)
				exportName = destName;
			if (exportNames.containsKey(exportName))
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4244, exportName, 3);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Search DestinationManger which is local and valid one to destName.
	 * 
	 * Same as findLocalDestinationManager but throw exception when in case of
	 * failure.
	 * 
	 * @param destName name of local destination
	 * @return reference of DestinationManger that has same name of destName
	 * @throws JMSException if destination can not be found
	 */
	public static DestinationManager getLocalDestinationManager(String destName) throws JMSException {
		DestinationManager manager = findLocalDestinationManager(destName);
		if (manager == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2233, destName, 3);
		}
		return manager;
	}

	/**
	 * Search TopicManger which is local and valid one to topicName.
	 * 
	 * @param destName name of topic which is serarching for.
	 * @return TopicManager
	 * @throws JMSException if destination can not be found or is not a topic
	 */
	public static TopicManager getLocalTopicManager(String destName) throws JMSException {
		DestinationManager manager = getLocalDestinationManager(destName);
		if (manager.isQueue()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2235, destName, 3);
		}
		return (TopicManager) manager;
	}

	/**
	 * Search QueueManger which is local and valid one to QueueName.
	 * 
	 * @param destName name of Queue which is serarching for.
	 * @return QueueManager
	 * @throws JMSException
	 */
	public static QueueManager getLocalQueueManager(String destName) throws JMSException {
		DestinationManager manager = getLocalDestinationManager(destName);
		if (!manager.isQueue()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2236, destName, 3);
		}
		return (QueueManager) manager;
	}

	/**
	 * Find the reference of DestinationManager from DestinationIdentity.
	 * 
	 * @param identity DestinationIdentity
	 * @return DestinationManager
	 * @throws JMSException if can not find DestinationManager
	 */
	public static DestinationManager getDestinationManager(DestinationIdentity identity) throws JMSException {
		// Search destination by destination name
		DestinationManager manager = findLocalDestinationManager(identity.getLocalName());
		// Only the local name of the identity is used for the lookup.
		if (manager == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2237, identity, 3);
		}
		return manager;
	}

	public static DestinationManager getDestinationManager(String localName) throws JMSException {
		DestinationManager manager = findLocalDestinationManager(localName);
		if (manager == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2237, localName, 3);
		}
		return manager;
	}

	/**
	 * Same as getDestinationManager(String), but null instead of an exception.
	 */
	public static DestinationManager getDestinationManagerWithoutException(String localName) {
		return findLocalDestinationManager(localName);
	}

	/**
	 * True for the names the server keeps for itself (the dead letter queue), which no
	 * configured destination may take.
	 */
	public static boolean isSpecifiedDest(String name) {
		return "JEUSMQ_DLQ".equals(name);
	}

	/**
	 * Returns the DestinationManager registered with the given id.
	 * 
	 * @param id It's indexMap's key
	 * @return DestinationManager registered with the id.
	 * @throws JMSException if can not find DestinationManager
	 */
	public static DestinationManager getDestinationManager(long id) throws JMSException {
		lock.readLock().lock();
		try {
			DestinationManager manager = indexMap.get(Long.valueOf(id));
			if (manager == null) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2238, String.valueOf(id), 3);
			}
			return manager;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Starts dispatching internal dispatcher in all of destinationManager.
	 */
	public static void startDistribution() {
		lock.readLock().lock();
		try {
			for (DestinationManager manager : destinations.values()) {
				manager.startDistribution();
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Deactive queueManager and topicManager which is responsible.
	 */
	public static void preShutdown() {
		lock.readLock().lock();
		try {
			// Iterates over an array copy of the values, not over the live map view.
			DestinationManager[] destinationArray = new DestinationManager[destinations.size()];
			for (DestinationManager manager : destinations.values().toArray(destinationArray)) {
				manager.preShutdown();
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Closes all of queueManager and topicManager which is responsible.
	 * 
	 * @param time how much it is waiting for free of jmsServer destination
	 */
	@GracefulShutdown
	public static void postShutdown(long time) {
		lock.writeLock().lock();
		try {
			DestinationManager[] destinationArray = new DestinationManager[destinations.size()];
			for (DestinationManager manager : destinations.values().toArray(destinationArray)) {
				// time is the remaining budget. Each manager gets what the previous one left, so
				// the total wait stays within the original value.
				time = GracefulnessSupport.shutdownGracefully(manager, time);
			}

			destinations.clear();
			indexMap.clear();
			exportNames.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the list of destinations's information.
	 * 
	 * @return descriptions of all destination managers
	 */
	@Deprecated
	public static List<String> getDigest() {
		lock.readLock().lock();
		try {
			List<String> result = new ArrayList<>();
			for (DestinationManager manager : destinations.values()) {
				result.add(manager.toString());
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns all destination managers. Returned collection can't be modified.
	 * 
	 * @return all destination managers
	 */
	public static Collection<DestinationManager> getAllDestinationManagers() {
		lock.readLock().lock();
		try {
			// The collection is a copy taken under the lock, so the caller's later iteration does
			// not touch the live map.
			return Collections.unmodifiableCollection(new ArrayList<>(destinations.values()));
		} finally {
			lock.readLock().unlock();
		}
	}

	public static DestinationType createDestinationType(byte destType, String name, String exportName) throws JMSException {
		// Name clashes are rejected before any descriptor is built.
		validateExistedDestination(name, exportName);
		ObjectFactory objectFactory = new ObjectFactory();
		DestinationType descriptor = objectFactory.createDestinationType();
		// 81 ('Q') marks a queue, anything else a topic
		if (81 == destType) {
			descriptor.setType(DestinationTypeType.fromValue("queue"));
		} else {
			descriptor.setType(DestinationTypeType.fromValue("topic"));
		}

		descriptor.setName(name);
		if (exportName == null) {
			exportName = name;
		}

		// The export name is written explicitly even when it defaulted to the name.
		descriptor.setExportName(exportName);
		XmlUtils.fillDefault(descriptor);
		return descriptor;
	}
}
