package jeus.jms.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CleanUpDurableSubscriberMessage;
import jeus.jms.common.message.admin.CleanUpQueueMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.CreateSessionMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SetClientIDMessage;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.manager.ConnectionManager;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.mbean.JMSClientResource;
import jeus.jms.server.mbean.JMSConnectionResource;
import jeus.jms.server.mbean.stats.JMSConnectionStatsHolder;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.xa.XATemporaryProduction;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

/**
 * JMSConnection class corresponds to a client connection and manages its
 * sessions and connection consumers. Incoming messages are handled here or
 * forwarded to the appropriate consumers.
 * 
 * @see jeus.jms.server.JMSClientEntry
 * @see jeus.jms.server.JMSSession
 * @see jeus.jms.server.JMSConnectionConsumer
 */
public class JMSConnection implements FailoverListener {

	/**
	 * Physically assigned each connection id.
	 */
	private final int connectionID;
	private final String connectionName;

	private String clientID;

	/**
	 * Client entry.
	 */
	private final JMSClientEntry entry;

	/**
	 * Whether this connection started or not.
	 */
	private AtomicBoolean started;

	private AtomicBoolean closed;

	/**
	 * Logical id assigner.
	 */
	private AtomicBoundedInteger sequence;

	/**
	 * session manager.
	 */
	private Map<Integer, JMSSession> sessions;

	/**
	 * consumer manager.
	 */
	private Map<Integer, JMSConnectionConsumer> consumers;

	private MessageHandlerImpl messageHandler;

	private JMSConnectionResource resource;

	/**
	 * statstics collector.
	 */
	private JMSConnectionStatsHolder stats;

	private CountStatisticHolder transactedSessionCount;

	private CountStatisticHolder sessionCount;

	private CountStatisticHolder connectionConsumerCount;

	private volatile AdminMessage reply;

	private final static JeusLogger logger = LogUtils.getLogger(JMSConnection.class);

	/**
	 * Constructs a JMSConnection with given parameters.
	 * 
	 * @param entry
	 *            client entry
	 * @param clientMBean
	 *            client mbean object
	 * @param clientID
	 *            client id assinged by client
	 * @param connectionID
	 *            connection id, physically
	 * @throws JMSException
	 */
	public JMSConnection(JMSClientEntry entry, JMSClientResource clientMBean,
			String clientID, int connectionID) throws JMSException {
		this.entry = entry;
		this.clientID = clientID;
		this.connectionID = connectionID;

		// Used as the name of the MBean and of the stats holder, and as the prefix of every
		// consumer name. It must be set before registerMBean runs.
		this.connectionName = entry + ".C" + connectionID;

		// The MBean and stats are registered before the collections exist. A duplicate MBean name
		// fails the constructor with a JMSException.
		registerMBean(clientMBean);
		initialize();

		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5711_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._5711_LEVEL, JeusMessage_JMS5._5711, this);
	}

	/**
	 * Create some collections.
	 */
	private void initialize() {
		messageHandler = new MessageHandlerImpl();
		sessions = new ConcurrentHashMap<Integer, JMSSession>();
		consumers = new ConcurrentHashMap<Integer, JMSConnectionConsumer>();

		sequence = AtomicBoundedInteger.getIncrementor();

		started = new AtomicBoolean(false);
		closed = new AtomicBoolean(false);
	}

	/**
	 * Create a MBean.
	 * 
	 * @param clientMBean
	 *            parent mbean.
	 * @throws JMSException
	 */
	private void registerMBean(JMSClientResource clientMBean)
			throws JMSException {
		// When facility MBeans are off, resource stays null. getMbeanObject then returns null, and
		// consumers fall back to standalone stats.
		if (JeusJMSProperties.CREATE_FACILITY_MBEANS) {
			try {
				resource = JMSConnectionResource.createMBean(connectionName,
						clientMBean, this);
				stats = resource.getStatsHolder();
			} catch (InstanceAlreadyExistsException e) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this,
						11);
			}
		} else {
			stats = JMSConnectionResource.createStats(connectionName);
		}
		
		// Both branches leave stats non-null, so the counters are always bound.
		transactedSessionCount = stats.getTransactedSessionCount();
		sessionCount = stats.getSessionCount();
		connectionConsumerCount = stats.getConnectionConsumerCount();
		
		entry.registerConnectionStats(stats);
	}
	
	/**
	 * Returns message handler, processes incoming messages
	 * 
	 * @return message handler
	 */
	public MessageSerialExecutable<MessageContainer> getMessageHandler() {
		return messageHandler;
	}
	
	public XATemporaryProduction createXATemporaryProduction(ServerMessage message) {
		return new XATemporaryProduction(this, message);
	}

	/**
	 * Sends data to client, marked with this connection's id.
	 * 
	 * @param packet
	 *            message to delivery
	 * @throws JMSException
	 */
	public void sendMessage(MessageContainer packet) throws JMSException {
		// Every outgoing packet is stamped with this connection's ID so the client entry can route
		// it back.
		packet.setConnectionID(connectionID);
		forward(packet);
	}

	/**
	 * Hands a routing request over to the client entry.
	 * 
	 * @param handler
	 *            message handler
	 * @param packet
	 *            message to delivery
	 */
	public void sendRoutingRequest(MessageHandler handler, MessageContainer packet) {
		entry.handleRoutingRequest(handler, packet);
	}

	private void sendReply(MessageContainer packet) throws JMSException {
		// A cleared request flag marks the packet as a reply rather than a new request.
		packet.setRequestFlag(false);
		sendMessage(packet);
	}

	public void sendFailedReply(MessageContainer request,
			JMSException exception) {
		// A failed reply is stamped with the connection ID just as normal replies are.
		request.setConnectionID(connectionID);
		entry.sendFailedReply(request, exception);
	}

	private void forward(MessageContainer packet) throws JMSException {
		entry.sendData(packet);
	}

	/**
	 * Sends a packet to client and waits for the reply until the default
	 * request blocking time exceeded.
	 * 
	 * @param packet
	 *            message to delivery
	 * @return response message from a client.
	 * @throws JMSException
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet)
			throws JMSException {
		return sendAndWaitReply(packet,
				JeusJMSProperties.DEFAULT_REQUEST_BLOCKING_TIME);
	}

	/**
	 * Sends a packet to client and waits for the reply until the given
	 * timeout exceeded.
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet, long timeout)
			throws JMSException {
		// Bypass defaults to the packet's own direct flag.
		return sendAndWaitReply(packet, timeout, packet.isDirect());
	}

	/**
	 * Sends a packet to client and waits for the reply until the timeout
	 * exceeded. An exception carried by the reply is thrown.
	 * 
	 * @param packet
	 *            message to delivery
	 * @return response message from a client.
	 * @throws JMSException
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet, long timeout,
			boolean bypass) throws JMSException {
		packet.setConnectionID(connectionID);
		// An exception carried inside the reply is rethrown here, so callers only ever get replies
		// without an exception.
		AdminMessage reply = (AdminMessage) entry.sendAndWaitSyncRequest(
				packet, timeout, bypass);
		JMSException exception = reply.getException();

		if (exception != null) {
			throw exception;
		}

		return reply;
	}

	/**
	 * Opens a session for a JMSContext (CreateContextMessage), which gets its IDs in one reply.
	 */
	int createSession(int ackMode) throws JMSException {
		int sessionID = sequence.getNextValue();
		addSession(sessionID, new JMSSession(this, sessionID, ackMode));
		return sessionID;
	}

	/**
	 * Add a session with given index.
	 * 
	 * @param sessionID
	 *            session id, logically
	 * @param session
	 *            session to add
	 */
	private void addSession(int sessionID, JMSSession session) {
		// Session counters move only here and in sessionRemoved. The transacted counter follows
		// isLocalTransacted on both sides, so the two stay paired.
		sessions.put(sessionID, session);
		sessionCount.increase();

		if (session.isLocalTransacted()) {
			transactedSessionCount.increase();
		}
	}

	/**
	 * Returns session with given index.
	 * 
	 * @param sessionID
	 *            session id, logically
	 * @return session of given index, or null
	 */
	JMSSession findSession(int sessionID){
		return sessions.get(Integer.valueOf(sessionID));
	}

	/**
	 * Returns session with given index, failing if there is none.
	 */
	public JMSSession getSession(int sessionID) throws JMSException {
		JMSSession session = findSession(sessionID);

		if (session == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2578, new Integer(sessionID));
		}

		return session;
	}

	/**
	 * Associated session removed.
	 * 
	 * @param sessionID
	 */
	public void sessionRemoved(int sessionID) {
			JMSSession session;
			// Counters drop only when the ID was still mapped, so removing the same session twice
			// decrements once.
			if ((session = sessions.remove(sessionID)) != null) {
				sessionCount.decrease();
				if (session.isLocalTransacted()) {
					transactedSessionCount.decrease();
				}
			}
	}

	/**
	 * Add a consumer with given index.
	 * 
	 * @param consumerID
	 *            consumer id
	 * @param consumer
	 *            consumer
	 */
	private void addConnectionConsumer(int consumerID,
			JMSConnectionConsumer consumer) {
		// This does not count the consumer. The create methods increase connectionConsumerCount
		// only after the whole creation succeeds.
		consumers.put(consumerID, consumer);
	}

	/**
	 * Returns consumer with given index.
	 * 
	 * @param consumerID
	 *            consumer id
	 * @return consumer
	 * @throws JMSException
	 */
	public JMSConnectionConsumer getConsumer(int consumerID)
			throws JMSException {
		JMSConnectionConsumer consumer = consumers.get(consumerID);

		if (consumer == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2583,
					new Integer(consumerID));
		}

		return consumer;
	}

	/**
	 * Associated consumer removed.
	 * 
	 * @param consumerID
	 *            consumer id
	 */
	public void consumerRemoved(int consumerID) {
			// The counter drops only if the consumer was still mapped, so repeated removal is
			// harmless.
			if (consumers.remove(consumerID) != null) {
				connectionConsumerCount.decrease();
			}
	}

	/**
	 * Closes connection once, clears its resources and deregisters it from
	 * the client entry.
	 */
	void close() {
		// The log is written on every call, even when the connection is already closed.
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5712_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._5712_LEVEL, JeusMessage_JMS5._5712, this);

		// The closed flag is shared with shutdownAll, so only the first of the two does any work.
		// If shutdownAll wins, the connection is never deregistered from the entry.
		if (!closed.compareAndSet(false, true)) {
			return;
		}

		clearResource();
		entry.deregisterConnection(connectionID);
	}

	/**
	 * Clear some resources.
	 */
	private void clearResource() {
		// The maps are only emptied here. Sessions and consumers are shut down first only on the
		// shutdownAll path.
		sessions.clear();
		consumers.clear();

		deregisterClientID();
		destroyMBean();
	}

	/**
	 * Deregister clientID from connection manager.
	 */
	private void deregisterClientID() {
		// clientID is null when the client never set one.
		if (clientID != null) {
			ConnectionManager.deregisterClientID(clientID);
		}
	}

	/**
	 * Destroy MBean.
	 */
	private void destroyMBean() {
		if (resource != null) {
			resource.destroyMBean();
		}

		// This runs whether or not an MBean exists, because stats were registered with the entry
		// in both cases.
		entry.deregisterConnectionStats(stats);
	}

	public boolean isTransacted() {
		// This iterates over a snapshot, so sessions added or removed during the loop do not
		// affect the result.
		JMSSession[] items = sessions.values().toArray(new JMSSession[sessions.size()]);
		for (JMSSession session : items) {
			if (session.isTransacted()) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Returns MBean object for this instance.
	 */
	public JMSConnectionResource getMbeanObject() {
		return resource;
	}

	/**
	 * Adds session stats to this connection.
	 * 
	 * @param sessionStats
	 */
	public void addJMSSessionStats(StatsHolder sessionStats) {
		stats.addJMSSessionStats(sessionStats);
	}

	public void removeJMSSessionStats(StatsHolder stats) {
		this.stats.removeJMSSessionStats(stats);
	}

	public void removeJMSConsumerStats(StatsHolder stats) {
		this.stats.removeJMSConnectionConsumerStats(stats);
	}

	/*
	 * Operations regarding to administrative.
	 */

	/**
	 * Starts this connection. This operation caused by administrative
	 * operations.
	 * 
	 * @param req
	 *            start message
	 * @return reply
	 */
	private AdminMessage startConnection(AdminMessage req) {
		// Starting an already started connection is a no-op. The request itself is returned as the
		// reply.
		started.compareAndSet(false, true);
		return req;
	}

	/**
	 * Stops this connection. This operation caused by administrative
	 * operations.
	 * 
	 * @param req
	 *            stop message
	 * @return reply
	 */
	private AdminMessage stopConnection(AdminMessage req) {
		// Stopping an already stopped connection is a no-op.
		started.compareAndSet(true, false);
		return req;
	}

	/**
	 * Closes this connection. This operation caused by administrative
	 * operations.
	 * 
	 * @param req
	 *            close message
	 * @return reply
	 */
	private AdminMessage closeConnection(AdminMessage req) {
		close();
		return req;
	}

	/**
	 * Sets client id.
	 * 
	 * @throws JMSException
	 */
	private AdminMessage setClientID(SetClientIDMessage req)
			throws JMSException {
		String newClientID = req.getClientID();

		// The manager is updated first. If it throws, the local clientID keeps its old value.
		ConnectionManager.updateClientID(clientID, newClientID, entry);
		clientID = newClientID;

		return req;
	}

	/**
	 * Create session.
	 * 
	 * @param csr
	 *            create session message
	 * @return reply
	 * @throws JMSException
	 */
	private AdminMessage createSession(CreateSessionMessage csr)
			throws JMSException {
		int sessionID;
		int ackMode = csr.getAckMode();

		// A recovered session keeps the ID the client already had. The sequence is raised to at
		// least that ID and never lowered. For example, recovered ID 10 with the sequence at 4
		// sets it to 10, so later allocations do not reuse 10. Sessions and connection consumers
		// share this sequence.
		if (csr.isRecovered()) {
			sessionID = csr.getSessionID();
			sequence.set(Math.max(sessionID, sequence.get()));
		} else {
			sessionID = sequence.getNextValue();
		}

		JMSSession session = new JMSSession(this, sessionID, ackMode);
		
		// Only client entries passing isUpperVersion(2, 4) with isRecover set get the session
		// marked by failedTransaction. isRecover is a different flag from isRecovered.
		if( entry.isUpperVersion(2, 4) && csr.isRecover()){
			session.failedTransaction();
		}
		
		addSession(sessionID, session);

		csr.setAllocatedSessionID(sessionID);
		csr.setTargetID(MetaHeader.SESSION);
		// Replies to recovered requests are sent direct.
		csr.setDirect(csr.isRecovered());
		
		// The session keeps its creation reply.
		session.setReply(csr);

		return csr;
	}

	/**
	 * Create durable subscriber.
	 * 
	 * @param cdt
	 *            create durable subscriber message
	 * @return reply
	 * @throws JMSException
	 */
	private AdminMessage createDurableConnectionConsumer(CreateConsumerMessage cdt)
			throws JMSException {
		String durableName = cdt.getDurableName();

		/*
		 * Whether the durable subscription existed before. A subscription
		 * added here is removed again if the creation fails.
		 */
		boolean isPresent = SubscriptionUtil.checkDurableSubscription(
				clientID, durableName);
		String topicName = cdt.getDestinationName();
		TopicManager topicManager = DestinationUtil
				.getLocalTopicManager(topicName);

		TopicDurableSubscriptionManager subscriptionManager = null;
		JMSConnectionConsumer consumer;

		try {
			String selector = cdt.getSelector();
			boolean noLocal = cdt.getNoLocal();
			boolean isStart = cdt.getBooleanFlag();

			subscriptionManager = SubscriptionUtil.addDurableSubscription(
					topicManager, clientID, durableName, selector, noLocal,
					null, null, null);
			if (!isPresent && JMSClusterManager.isInitialized())
				JMSEngine.getJMSClusterManager().getSubscriptionProtocol().sendTriggerRequest(clientID, cdt);
			// A consumer whose request did not ask to start begins suspended.
			subscriptionManager.setSuspend(!isStart);

			int consumerID;

			// Recovered IDs raise the shared sequence in the same way as in createSession.
			if (cdt.isRecovered()) {
				consumerID = cdt.getConsumerID();
				sequence.set(Math.max(consumerID, sequence.get()));
			} else {
				consumerID = sequence.getNextValue();
			}

			consumer = new JMSConnectionConsumer(subscriptionManager, this,
					entry.getId(), connectionID, consumerID);
			consumer.activate();

			addConnectionConsumer(consumerID, consumer);
			cdt.setAllocatedConsumerID(consumerID);
		} catch (JMSException e) {
			// subscriptionManager is still null if addDurableSubscription itself threw, and then
			// there is nothing to remove.
			if (!isPresent && (subscriptionManager != null)) {
				SubscriptionUtil.removeDurableSubscription(subscriptionManager
						.getId());
			}

			throw e;
		}
		
		// The count is increased only after the consumer is fully created and mapped.
		connectionConsumerCount.increase();

		AdminMessage reply = MessageUtil.createAdminMessage(cdt.getMetaHeader());
		// Target 23 is the ID findMessageHandler uses to route packets to a connection consumer.
		reply.setTargetID(MetaHeader.CONNECTION_CONSUMER);
		reply.setDirect(cdt.isRecovered());
		
		// The consumer keeps its creation reply.
		consumer.setReply(reply);
		
		return reply;
	}

	/**
	 * Create topic/queue subscriber.
	 * 
	 * @param cq
	 *            create consumer message
	 * @return reply
	 * @throws JMSException
	 */
	private AdminMessage createConnectionConsumer(CreateConsumerMessage cq)
			throws JMSException {
		String destName = cq.getDestinationName();
		DestinationManager destManager = DestinationUtil
				.getLocalDestinationManager(destName);

		// The request is rejected before any subscription is created, so there is nothing to undo.
		if (!destManager.receiverRegistable()){
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._2584, destName, destManager);
		}

		SubscriptionManager subscriptionManager = null;
		JMSConnectionConsumer consumer;

		try {
			String selector = cq.getSelector();
			boolean noLocal = cq.getNoLocal();
			boolean isStart = cq.getBooleanFlag();

			subscriptionManager = SubscriptionUtil.addSubscription(
					destManager, selector, noLocal);
			subscriptionManager.setSuspend(!isStart);

			int consumerID;
			if (cq.isRecovered()) {
				consumerID = cq.getConsumerID();
				sequence.set(Math.max(consumerID, sequence.get()));
			} else {
				consumerID = sequence.getNextValue();
			}

			consumer = new JMSConnectionConsumer(subscriptionManager, this,
					entry.getId(), connectionID, consumerID);
			consumer.activate();
			
			addConnectionConsumer(consumerID, consumer);
			cq.setAllocatedConsumerID(consumerID); 
		} catch (JMSException e) {
            // The non-durable subscription is shut down on any failure. Unlike the durable path,
            // there is no earlier subscription to preserve.
            if( subscriptionManager != null) {
                subscriptionManager.shutdown( -1L );
            }
			
			throw e;
		}
		
		connectionConsumerCount.increase();

		AdminMessage reply = MessageUtil.createAdminMessage(cq.getMetaHeader());
		reply.setTargetID(MetaHeader.CONNECTION_CONSUMER);
		reply.setDirect(cq.isRecovered());

		consumer.setReply(reply);
		
		return reply;
	}

	/**
	 * Delete all messages in the queue.
	 * 
	 * @return reply
	 * @throws JMSException
	 */
	private AdminMessage cleanUpQueue(CleanUpQueueMessage cu)
			throws JMSException {
		QueueManager queueManager = DestinationUtil.getLocalQueueManager(cu
				.getQueueName());

		queueManager.removeAllMessages();

		return MessageUtil.createAdminMessage(cu.getMetaHeader());
	}

	/**
	 * Delete all messages in this durable subscription.
	 * 
	 * @return reply
	 * @throws JMSException
	 */
	private AdminMessage cleanUpDurableSubscriber(CleanUpDurableSubscriberMessage cd) throws JMSException {
		// The client ID comes from the message, not from this connection.
		SubscriptionUtil.removeAllMessage(cd.getClientID(), cd.getDurableName());
		return MessageUtil.createAdminMessage(cd.getMetaHeader());
	}

	/**
	 * Unsubscribe subscriber.
	 * 
	 * @param um
	 *            unsubscribe message
	 * @return reply
	 * @throws JMSException
	 */
	public AdminMessage unsubscribe(UnsubscribeMessage um) throws JMSException {
		String durableName = um.getDurableName();

		// This connection's own clientID is used, which may be null if none was set.
		SubscriptionUtil.unsubscribe(clientID, durableName);
		if (JMSClusterManager.isInitialized())
			JMSEngine.getJMSClusterManager().getSubscriptionProtocol().sendTriggerRequest(clientID, um);

		return MessageUtil.createAdminMessage(um.getMetaHeader());
	}

	/**
	 * Closes all resources.
	 */
	public void shutdownAll() {
		// This shares the close-once flag with close. It shuts down every session and then every
		// consumer before clearing, but it does not deregister from the entry.
		if (!closed.compareAndSet(false, true)) {
			return;
		}

		JMSSession[] sessionArray = sessions.values().toArray(
				new JMSSession[sessions.size()]);

		for (JMSSession session : sessionArray) {
			session.shutdownAll();
		}

		JMSConnectionConsumer[] consumerArray = consumers.values().toArray(
				new JMSConnectionConsumer[consumers.size()]);

		for (JMSConnectionConsumer consumer : consumerArray) {
			consumer.shutdown();
		}

		clearResource();
	}

	/**
	 * Returns the client entry id.
	 */
	public long getEntryID() {
		return entry.getId();
	}

	public int getConnectionID() {
		return connectionID;
	}

	public String getClientID() {
		return clientID;
	}

	public String getDigest() {
		// "---" stands in when no client ID is set.
		return connectionName + "[" + (clientID == null ? "---" : clientID)
				+ "] " + sessions.size() + " session(s), " + consumers.size()
				+ " consumer(s)";
	}

	/**
	 * Passes the event to all sessions and connection consumers so that they
	 * return their buffered messages.
	 */
	protected void returnBack(MultipleMessageHandleEvent e) {
		JMSSession[] items = sessions.values().toArray(new JMSSession[sessions.size()]);

		for (JMSSession session : items) {
			session.returnBack(e);
		}

		JMSConnectionConsumer[] consumerItems = consumers.values().toArray(new JMSConnectionConsumer[consumers.size()]);
		
		for (JMSConnectionConsumer c : consumerItems){
			c.returnBack(e);
		}
	}
	
	protected void returnBack(SingleMessageHandleEvent e) {
		JMSSession[] items = sessions.values().toArray(new JMSSession[sessions.size()]);
		
		for (JMSSession session : items) {
			session.returnBack(e);
		}
		
		JMSConnectionConsumer[] consumerItems = consumers.values().toArray(new JMSConnectionConsumer[consumers.size()]);
		
		for (JMSConnectionConsumer c : consumerItems){
			c.returnBack(e);
		}
	}

	public void onException(Exception exception) {
		JMSSession[] items = sessions.values().toArray(new JMSSession[sessions.size()]);

		for (JMSSession session : items) {
			session.onException(exception);
		}

		JMSConnectionConsumer[] consumerItems = consumers.values().toArray(new JMSConnectionConsumer[consumers.size()]);
		
		for (JMSConnectionConsumer c : consumerItems){
			c.onException(exception);
		}
	}

	/**
	 * reply is volatile because onFailover may read it on a different thread from the one that set
	 * it.
	 */
	public void setReply(AdminMessage reply) {
		this.reply = reply;
	}
	
	public void onFailover() {
		// The stored reply is marked unsent and sent again. A send failure is ignored so that
		// sessions and consumers still receive failover.
		try {
			if (reply != null) {
				reply.setSent(false);
				sendReply(reply);
			}
		} catch (JMSException ignore) {}

		JMSSession[] items = sessions.values().toArray(new JMSSession[sessions.size()]);

		for (JMSSession session : items) {
			session.onFailover();
		}

		JMSConnectionConsumer[] consumerItems = consumers.values().toArray(new JMSConnectionConsumer[consumers.size()]);

		for (JMSConnectionConsumer consumer : consumerItems){
			consumer.onFailover();
		}
	}

	public String toString() {
		return connectionName;
	}

	/*
	 * Internal classes.
	 */

	/**
	 * This message handler handles incoming messages from a client. Messages
	 * targeted to a connection consumer are passed to that consumer, the
	 * others are processed as administrative messages of this connection.
	 */
	private class MessageHandlerImpl extends MessageSerialExecutable<MessageContainer> implements MessageHandler {
		private MessageHandler findMessageHandler(MessageContainer packet)
				throws JMSException {
			byte targetID = packet.getLocalTargetID();

			// Packets with target 23 go to the matching connection consumer. An unknown consumer
			// ID throws here, outside the try below, so handleException is not called for it.
			if (targetID == 23) {
				int consumerID = packet.getConsumerID();
				return JMSConnection.this.getConsumer(consumerID);
			}

			return this;
		}

		/**
		 * Returns true when handled, and false when the handler's JMSException was turned into an
		 * error reply.
		 */
		public boolean process(MessageContainer packet) throws Exception {
			MessageHandler handler = findMessageHandler(packet);

			try {
				handler.handleMessage(packet);
				return true;
			} catch (JMSException e) {
				handler.handleException(packet, e);
			}
			
			return false;
		}

		public void exceptionOccurred(MessageContainer packet,
				JMSException exception) {
			handleException(packet, exception);
		}

		public void executionFailed(MessageContainer packet, Throwable t) {
			if (LogUtils.isLoggable(JMSConnection.logger, JeusMessage_JMS5._5714_LEVEL))
				LogUtils.log(JMSConnection.logger, JeusMessage_JMS5._5714_LEVEL, JeusMessage_JMS5._5714, packet, t);
			
			JMSConnection.this.sendFailedReply(packet, JMSExceptionFactory.createJMSException(JeusMessage_JMS._4246, t));
		}

		public void handleMessage(MessageContainer packet) throws JMSException {
			if (LogUtils.isLoggable(JMSConnection.logger, JeusMessage_JMS5._5715_LEVEL))
				LogUtils.log(JMSConnection.logger, JeusMessage_JMS5._5715_LEVEL, JeusMessage_JMS5._5715, packet);

			// Every packet not routed to a consumer is treated as an AdminMessage.
			AdminMessage reply = handleAdminMessage((AdminMessage) packet);

			// Only request messages get a reply. Other admin messages are processed without
			// answering.
			if (packet.isRequestMessage()) {
				JMSConnection.this.sendReply(reply);
			}
		}

		private AdminMessage handleAdminMessage(AdminMessage msg) throws JMSException {
			AdminMessage reply;

			// Public messages use their own operation IDs, handled by handlePublicAdminMessage.
			if (msg.isPublic()) {
				reply = handlePublicAdminMessage(msg);
			} else { 

				switch (msg.getOperationID()) {
				case 4:
					reply = startConnection(msg);
					break;
				case 5:
					reply = stopConnection(msg);
					break;
				case 6:
					reply = closeConnection(msg);
					break;
				case 11:
					reply = createConnectionConsumer((CreateConsumerMessage) msg);
					break;
				case 12:
					reply = createDurableConnectionConsumer((CreateConsumerMessage) msg);
					break;
				case 9:
					reply = createSession((CreateSessionMessage) msg);
					break;
				case 7:
					reply = unsubscribe((UnsubscribeMessage) msg);
					break;
				case 24:
					reply = setClientID((SetClientIDMessage) msg);
					break;
				// An unknown operation ID throws. process then turns the exception into an error
				// reply for request messages.
				default:
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100,
							Byte.toString(msg.getOperationID()));
				}
			}

			return reply;
		}
		
		private AdminMessage handlePublicAdminMessage(AdminMessage msg) throws JMSException {
			AdminMessage reply;
			
			switch (msg.getOperationID()) {
			case -2:
				reply = cleanUpQueue((CleanUpQueueMessage) msg);
				break;
			case -3:
				reply = cleanUpDurableSubscriber((CleanUpDurableSubscriberMessage) msg);
				break;
			default :
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100,
						Byte.toString(msg.getOperationID()));
			}
			
			return reply;
		}

		public void handleException(MessageContainer packet, JMSException ex) {
			if (LogUtils.isLoggable(JMSConnection.logger, JeusMessage_JMS5._5716_LEVEL))
				LogUtils.log(JMSConnection.logger, JeusMessage_JMS5._5716_LEVEL, JeusMessage_JMS5._5716, new Object[] { packet,
						JMSConnection.this }, ex);
			
			// Only requests get an error reply. If sending it fails, the failure is logged and
			// swallowed so the handler keeps running.
			if (packet.isRequestMessage()) {
				AdminMessage reply = MessageUtil
						.createAdminMessage(packet.getMetaHeader());
				reply.setException(ex);

				try {
					JMSConnection.this.sendReply(reply);
				} catch (JMSException e) {
					if (LogUtils.isLoggable(JMSConnection.logger, JeusMessage_JMS5._5717_LEVEL))
						LogUtils.log(JMSConnection.logger, JeusMessage_JMS5._5717_LEVEL, JeusMessage_JMS5._5717, e);
				}
			}
		}

		public String toString() {
			return JMSConnection.this.connectionName + ".RCV.QUEUE[" + size()
					+ "]";
		}
	}
}
