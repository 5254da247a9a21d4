/*
 * Keeps the server-side state of one JMS session on a client connection and handles the admin
 * requests routed to it: creating consumers and producers, browsing queues, acknowledging
 * messages, and controlling local and global transactions, each returning a reply message.
 * Consumers and producers sit in synchronized TreeMaps keyed by ID; consumer IDs come from a
 * sequencer, while producer IDs arrive in the request. Transactional work is enlisted into the
 * XAParticipant that JMSTransactionManager holds for the session's xid. That xid is started lazily
 * as a local one, or bound by startGlobalTransaction, and is released by end, commit, rollback or
 * detach. The last transaction or creation reply is remembered so failover can resend it, and
 * failover and exceptions are then passed to every consumer and producer.
 */
package jeus.jms.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;
import javax.management.InstanceAlreadyExistsException;
import javax.transaction.xa.XAException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.BrowseQueueMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.CreateProducerMessage;
import jeus.jms.common.message.admin.GlobalTransactionMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.RequestMessageBrowseMessage;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.message.admin.WaitForCompletionMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.mbean.JMSConnectionResource;
import jeus.jms.server.mbean.JMSSessionResource;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.jms.server.mbean.stats.JMSSessionStatsHolder;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.xa.JMSTransactionManager;
import jeus.jms.server.xa.XAParticipant;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

/**
 * As a FailoverListener, its onFailover resends the remembered reply and then notifies every
 * consumer and producer the session holds.
 */
public final class JMSSession implements FailoverListener {
	private final int ackMode;
	private final int sessionID;
	private final String sessionName;
	private final JMSConnection connection;

	/**
	 * Hands out consumer IDs; recovered consumers push it forward with Math.max so later new IDs
	 * continue past the recovered ones.
	 */
	private AtomicBoundedInteger sequencer;
	/**
	 * Both maps are synchronized TreeMaps keyed by endpoint ID; code that walks them first copies
	 * the values into an array so concurrent add or remove does not disturb the loop.
	 */
	private Map<Integer, JMSConsumer> consumerList;
	private Map<Integer, JMSProducer> producerList;

	private AtomicBoolean closed;

	/**
	 * Transaction branch currently bound to the session, or null when none is open; set by
	 * getCurrentParticipant and startGlobalTransaction, cleared by end, commit, rollback and
	 * detach.
	 */
	private JMSXid xid;

	/* for monitoring */
	private JMSSessionResource resource;
	private JMSSessionStatsHolder stats;
	private CountStatisticHolder durableSubscriptionCount;
	private CountStatisticHolder messageCount;
	private CountStatisticHolder commitCount;
	private CountStatisticHolder rollbackCount;
	private CountStatisticHolder transCount;

	/**
	 * Per-session counter written into each local xid, so successive local transactions of one
	 * session get different global IDs; the first one uses 1 because incrementAndGet runs before
	 * the write.
	 */
	private final AtomicLong txIDGenerator = new AtomicLong(0);

	/**
	 * Last transaction or creation reply, kept so onFailover can resend it; it is volatile because
	 * the failover path may read it on a different thread from the one that wrote it.
	 */
	private volatile AdminMessage reply;

	/**
	 * Serial executor for this session's messages; detachCurrentParticipant queues a marker on it
	 * to wait until earlier messages have been handled.
	 */
	private MessageSerialExecutable<MessageContainer> messageHandler;

	private static final JeusLogger logger = LogUtils.getLogger(JMSSession.class);

	/**
	 * The name is the connection's string form plus ".S" and the ID, so session 3 of a connection
	 * printing as X is named "X.S3". registerMBean runs before initialize and may throw
	 * ResourceAllocationException if an MBean of that name already exists.
	 */
	JMSSession(JMSConnection connection, int sessionID, int ackMode) throws JMSException {
		this.connection = connection;
		this.sessionID = sessionID;
		this.ackMode = ackMode;

		this.sessionName = connection + ".S" + sessionID;
		registerMBean();

		initialize();
	}

	private void initialize() {
		this.messageHandler = new JMSSessionMessageHandler();
		this.sequencer = AtomicBoundedInteger.getIncrementor();
		this.consumerList = Collections.synchronizedMap(new TreeMap<Integer, JMSConsumer>());
		this.producerList = Collections.synchronizedMap(new TreeMap<Integer, JMSProducer>());

		this.closed = new AtomicBoolean(false);
	}

	/**
	 * When the connection has an MBean, the session MBean is created under it and supplies the
	 * stats; otherwise standalone stats are created. In both cases the counters are cached in
	 * fields and the stats are attached to the connection.
	 */
	private void registerMBean() throws JMSException {
		JMSConnectionResource connectionResource = connection.getMbeanObject();
		if (connectionResource != null) {
			try {
				resource = JMSSessionResource.createMBean(sessionName, connectionResource, this);
				stats = resource.getStatsHolder();
			} catch (InstanceAlreadyExistsException e) {
				throw new ResourceAllocationException("exception occurred creating mbean for " + this);
			}
		} else {
			stats = JMSSessionResource.createStats(sessionName);
		}

		durableSubscriptionCount = stats.getDurableSubscriptionCount();
		messageCount = stats.getMessageCount();
		transCount = stats.getTransactionCount();
		commitCount = stats.getCommitCount();
		rollbackCount = stats.getRollbackCount();
		connection.addJMSSessionStats(stats);
	}

	/**
	 * The stats are always detached from the connection, but only MBean-backed sessions have a
	 * resource to destroy.
	 */
	private void destroyMBean() {
		connection.removeJMSSessionStats(stats);
		if (resource != null)
			resource.destroyMBean();
	}

	public JMSConnection getConnection() {
		return connection;
	}

	public JMSXid getXid() {
		return xid;
	}

	/**
	 * Starts a local transaction on first enlistment. The field is assigned only after start
	 * succeeds, so a failure leaves xid null and the next call tries again; any failure is wrapped
	 * in a JMSException.
	 */
	private XAParticipant getCurrentParticipant() throws JMSException {
		if (xid == null) {
			try {
				JMSXid xid = createLocalXid();
				JMSTransactionManager.getInstance().start(xid);
				this.xid = xid;
			} catch (Exception e) {
				throw JMSExceptionFactory.createJMSException("failed to create transaction participant.", e);
			}
		}

		return JMSTransactionManager.getInstance().getXAParticipant(xid);
	}

	/**
	 * When the request is not aimed at the session itself, a WaitForCompletionMessage is queued
	 * behind earlier work on the serial handler; waitForCompletion marks it completed when
	 * reached. If the wait gives up within the timeout, or no xid is bound, XAER_RMERR is thrown.
	 * Otherwise the participant is returned and the xid is unbound, so the next enlistment starts
	 * a fresh local transaction.
	 */
	public XAParticipant detachCurrentParticipant(GlobalTransactionMessage xaMessage) throws XAException {
		if (xaMessage.getLocalTargetID() != MetaHeader.SESSION) {
			WaitForCompletionMessage waitFor = new WaitForCompletionMessage();
			waitFor.setHandleScope(this);
			messageHandler.startExecution(waitFor);
			if (!waitFor.waitFor(xaMessage.getTimeout())) {
				throw new XAException(XAException.XAER_RMERR);
			}
		}

		if (xid == null) {
			throw new XAException(XAException.XAER_RMERR);
		}

		XAParticipant participant = JMSTransactionManager.getInstance().getXAParticipant(xid);
		xid = null;

		return participant;
	}

	AdminMessage startSession(AdminMessage message) {
		return message;
	}

	/**
	 * The boolean flag decides whether stopping also tears down the MBean and stats; the request
	 * is echoed back as the reply.
	 */
	AdminMessage stopSession(AdminMessage message) {
		if (message.getBooleanFlag())
			destroyMBean();
		return message;
	}

	AdminMessage closeSession(AdminMessage message) {
		close();
		return message;
	}

	/**
	 * The session binds the xid taken from the participant the manager returns. A failure gives a
	 * reply with byte flag -1 and the exception, a success gives flag 0; both are remembered for
	 * failover.
	 */
	AdminMessage startGlobalTransaction(GlobalTransactionMessage start) {
		try {
			XAParticipant participant = JMSTransactionManager.getInstance().start(start.getXid());
			xid = participant.getXid();
		} catch (XAException xae) {
			return createTxFailMessage(start, xae);
		}

		return createTxSuccessMessage(start);
	}

	/**
	 * Ends the session's currently bound xid and unbinds it only on success; after an XAException
	 * the xid stays bound.
	 */
	AdminMessage endGlobalTransaction(GlobalTransactionMessage end) {
		try {
			JMSTransactionManager.getInstance().end(xid);
			xid = null;
		} catch (XAException xae) {
			return createTxFailMessage(end, xae);
		}

		return createTxSuccessMessage(end);
	}

	/**
	 * A commit that ends in rollback clears the xid, counts a rollback and rethrows; other
	 * JMSExceptions propagate with the xid still set. transCount is increased for every attempt,
	 * and a reply is built and remembered only when the commit succeeds.
	 */
	AdminMessage commitLocalTransaction(AdminMessage commit) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5001_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5001_LEVEL, JeusMessage_JMS5._5001, this);
		}
		try {
			JMSTransactionManager.getInstance().commitLocal(xid);
			xid = null;
			commitCount.increase();
		} catch (TransactionRolledBackException e) {
			xid = null;
			rollbackCount.increase();
			throw e;
		} finally {
			transCount.increase();
		}

		AdminMessage reply = MessageUtil.createAdminMessage(commit);
		setReply(reply);
		return reply;
	}

	/**
	 * The xid is cleared and a rollback counted only if rollbackLocal returns normally; transCount
	 * is increased either way.
	 */
	AdminMessage rollbackLocalTransaction(AdminMessage rollback) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5002_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5002_LEVEL, JeusMessage_JMS5._5002, this);
		}
		try {
			JMSTransactionManager.getInstance().rollbackLocal(xid);
			xid = null;
			rollbackCount.increase();
		} finally {
			transCount.increase();
		}

		AdminMessage reply = MessageUtil.createAdminMessage(rollback);
		setReply(reply);
		return reply;
	}

	/**
	 * Whether the subscription existed is checked before adding it, so cleanup on failure removes
	 * only a subscription this call created, and only a new one triggers the cluster request. The
	 * subscription is suspended when the request's flag says the connection is not started.
	 */
	AdminMessage createDurableConsumer(CreateConsumerMessage cdt) throws JMSException {
		String clientID = connection.getClientID();
		String durableName = cdt.getDurableName();
		boolean existing = SubscriptionUtil.checkDurableSubscription(clientID, durableName);

		String destName = cdt.getDestinationName();
		TopicManager tm = DestinationUtil.getLocalTopicManager(destName);

		SubscriptionManager manager = null;
		JMSConsumer consumer;
		try {
			String selector = cdt.getSelector();
			boolean noLocal = cdt.getNoLocal();
			boolean started = cdt.getBooleanFlag();

			manager = SubscriptionUtil.addDurableSubscription(tm, clientID, durableName, selector, cdt.isShared(), false,
					noLocal, null, null, null);
			// a new durable subscription stands on every broker of a cluster
			if (!existing && JMSClusterManager.isInitialized())
				JMSEngine.getJMSClusterManager().getSubscriptionProtocol().sendTriggerRequest(clientID, cdt);
			manager.setSuspend(!started);

			int consumerID;
			if (cdt.isRecovered()) {
				consumerID = cdt.getConsumerID();
				// For example, with the sequencer at 3 and a recovered consumer ID of 7, the
				// sequencer is set to 7 so a later new consumer does not reuse 7.
				sequencer.set(Math.max(consumerID, sequencer.get()));
			} else {
				consumerID = sequencer.getNextValue();
			}

			consumer = new JMSMessageConsumer(manager, this, connection.getEntryID(), connection.getConnectionID(),
					consumerID);
			consumer.activate();

			addConsumer(consumerID, consumer);
			cdt.setAllocatedConsumerID(consumerID);
		} catch (JMSException ex) {
			// An existing durable subscription belongs to earlier consumers and is left in place.
			if (!existing && manager != null)
				SubscriptionUtil.removeDurableSubscription(manager.getId());
			throw ex;
		}

		// The counter grows on every successful call, including ones that reattach to an existing
		// subscription.
		durableSubscriptionCount.increase();
		cdt.setTargetID(MetaHeader.CONSUMER);
		AdminMessage reply = MessageUtil.createAdminMessage(cdt.getMetaHeader());
		// Replies to recovered consumers are marked direct; the reply is stored on the consumer
		// rather than the session.
		reply.setDirect(cdt.isRecovered());
		consumer.setReply(reply);
		return reply;
	}

	AdminMessage createConsumer(CreateConsumerMessage cq) throws JMSException {
		String destName = cq.getDestinationName();
		DestinationManager destManager = DestinationUtil.getLocalDestinationManager(destName);
		// The consumer limit is checked before anything is created, so a rejection leaves no
		// subscription behind.
		if (destManager.receiverRegistable() == false) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5003_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._5003_LEVEL, JeusMessage_JMS5._5003, destManager);
			}

			throw new JMSException("destination " + destName + " is exceeding consumer limit : " + destManager);
		}

		SubscriptionManager manager = null;
		JMSConsumer consumer;
		try {
			String selector = cq.getSelector();
			boolean noLocal = cq.getNoLocal();
			boolean started = cq.getBooleanFlag();

			// newShared must be computed before addSubscription, which would register the shared
			// subscription and make the lookup non-null.
			boolean newShared = cq.isShared() && SubscriptionUtil.getSharedSubscriptionManager(
					new SubscriptionIdentity(connection.getClientID(), cq.getDurableName())) == null;
			manager = SubscriptionUtil.addSubscription(destManager, connection.getClientID(), cq.getDurableName(), selector,
					cq.isShared(), noLocal);
			// a new shared subscription stands on every broker of a cluster
			if (newShared && JMSClusterManager.isInitialized())
				JMSEngine.getJMSClusterManager().getSubscriptionProtocol().sendTriggerRequest(connection.getClientID(), cq);
			manager.setSuspend(!started);

			int consumerID;
			if (cq.isRecovered()) {
				consumerID = cq.getConsumerID();
				sequencer.set(Math.max(consumerID, sequencer.get()));
			} else {
				consumerID = sequencer.getNextValue();
			}

			consumer = new JMSMessageConsumer(manager, this, connection.getEntryID(), connection.getConnectionID(),
					consumerID);
			consumer.activate();

			addConsumer(consumerID, consumer);
			cq.setAllocatedConsumerID(consumerID);
		} catch (JMSException ex) {
			// Any subscription created here is shut down with -1 on failure, unlike the durable
			// path, which removes only new ones.
			if (manager != null)
				manager.shutdown(-1);
			throw ex;
		}

		cq.setTargetID(MetaHeader.CONSUMER);
		AdminMessage reply = MessageUtil.createAdminMessage(cq.getMetaHeader());
		reply.setDirect(cq.isRecovered());
		consumer.setReply(reply);
		return reply;
	}

	AdminMessage createProducer(CreateProducerMessage cp) throws JMSException {
		// Producer IDs are assigned by the client, not the sequencer, so a duplicate ID is
		// rejected instead of overwriting the map entry.
		int producerID = cp.getAssignedProducerID();
		if (findProducer(producerID) != null) {
			throw new JMSException("producer for id:" + producerID + " is already exists");
		}

		String destination = cp.getDestination();
		JMSProducer producer = new JMSProducer(this, destination, connection.getConnectionID(), producerID);
		addProducer(producerID, producer);

		cp.setTargetID(MetaHeader.PRODUCER);
		AdminMessage reply = MessageUtil.createAdminMessage(cp.getMetaHeader());
		producer.setReply(reply);
		return reply;
	}

	/**
	 * Fetches one browsed message matching the selector at the given message ID and returns the
	 * request itself as the reply.
	 */
	AdminMessage requestBrowsingMessage(RequestMessageBrowseMessage browse) throws JMSException {
		String queueName = browse.getQueueName();
		String selector = browse.getSelector();

		QueueManager manager = DestinationUtil.getLocalQueueManager(queueName);
		browse.setMessage(manager.browseMessage(selector, browse.getMessageID()));
		return browse;
	}

	/**
	 * Same as requestBrowsingMessage but fills the request with a batch of messages.
	 */
	AdminMessage browseQueue(BrowseQueueMessage browse) throws JMSException {
		String queueName = browse.getQueueName();
		String selector = browse.getSelector();

		QueueManager manager = DestinationUtil.getLocalQueueManager(queueName);
		browse.setMessages(manager.browseQueue(selector, browse.getMessageID()));
		return browse;
	}

	AdminMessage acknowledge(MultipleMessageHandleEvent message) throws JMSException {
		int consumerID = message.getConnectionConsumerID();
		// The consumer is found through the connection by its connection-level ID, not through
		// this session's map.
		JMSConnectionConsumer consumer = connection.getConsumer(consumerID);

		boolean transacted = message.isTransacted();
		// In a transacted acknowledgement each message becomes an XA consumption in the current
		// participant, which starts a local transaction if none is bound; otherwise each message
		// is acknowledged at once.
		if (transacted) {
			SubscriptionManager manager = consumer.getSubscriptionManager();
			Iterator it = message.getMessageIterator();
			while (it.hasNext()) {
				MessageID messageID = (MessageID) it.next();
				enlistConsumer(messageID, manager);
			}
		} else {
			Iterator it = message.getMessageIterator();
			while (it.hasNext()) {
				MessageID messageID = (MessageID) it.next();
				consumer.acknowledge(messageID);
			}
		}

		return MessageUtil.createAdminMessage(message.getMetaHeader());
	}

	/**
	 * Unlike the batch version, a failure in transacted mode marks the participant rollback-only
	 * before rethrowing; if that marking itself throws, its exception replaces the original.
	 */
	AdminMessage acknowledge(SingleMessageHandleEvent message) throws JMSException {
		try {
			int consumerID = message.getConnectionConsumerID();
			JMSConnectionConsumer consumer = connection.getConsumer(consumerID);

			boolean transacted = message.isTransacted();
			MessageID messageID = message.getMessageID();

			if (transacted) {
				SubscriptionManager manager = consumer.getSubscriptionManager();
				enlistConsumer(messageID, manager);
			} else {
				consumer.acknowledge(messageID);
			}
		} catch (JMSException e) {
			/* maybe this is related with global transaction */
			if (message.isTransacted())
				getCurrentParticipant().setRollbackOnly();
			throw e;
		}

		return MessageUtil.createAdminMessage(message.getMetaHeader());
	}

	/**
	 * The byte flag tells the client the transaction outcome: -1 here for failure, 0 in
	 * createTxSuccessMessage.
	 */
	private AdminMessage createTxFailMessage(AdminMessage request, XAException xae) {
		JMSException ex = JMSExceptionFactory.createJMSException("failed transaction", xae);

		AdminMessage reply = MessageUtil.createAdminMessage(request, ex);
		reply.setByteFlag((byte) -1);
		setReply(reply);
		return reply;
	}

	private AdminMessage createTxSuccessMessage(AdminMessage request) {
		AdminMessage reply = MessageUtil.createAdminMessage(request);
		reply.setByteFlag((byte) 0);
		setReply(reply);
		return reply;
	}

	AdminMessage waitForCompletion(WaitForCompletionMessage message) {
		message.completed();
		return message;
	}

	/**
	 * Stamps the session ID so the connection can route the reply back to this session.
	 */
	public AdminMessage sendAndWaitReply(MessageContainer message) throws JMSException {
		message.setSessionID(sessionID);
		return connection.sendAndWaitReply(message);
	}

	public void sendMessage(MessageContainer message) throws JMSException {
		message.setSessionID(sessionID);
		forward(message);
	}

	public void sendRoutingRequest(MessageHandler handler, MessageContainer message) {
		connection.sendRoutingRequest(handler, message);
	}

	void sendFailedReply(MessageContainer message, JMSException e) throws JMSException {
		message.setSessionID(sessionID);
		connection.sendFailedReply(message, e);
	}

	/**
	 * Clearing the request flag makes the message go out as a reply.
	 */
	void sendReply(MessageContainer message) throws JMSException {
		message.setRequestFlag(false);
		sendMessage(message);
	}

	void forward(MessageContainer message) throws JMSException {
		connection.sendMessage(message);
	}

	/**
	 * Every call is logged, but compareAndSet lets only the first call clear resources and tell
	 * the connection the session is gone.
	 */
	private void close() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5004_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5004_LEVEL, JeusMessage_JMS5._5004, this);
		}
		if (!closed.compareAndSet(false, true))
			return;

		clearResource();
		connection.sessionRemoved(sessionID);
	}

	/**
	 * A pending local transaction is rolled back before the endpoint maps are dropped; endpoints
	 * are only removed from the maps here, while shutdownAll shuts them down first.
	 */
	private void clearResource() {
		clearLocalTransaction();

		consumerList.clear();
		producerList.clear();

		destroyMBean();
	}

	private void clearLocalTransaction() {
		// Applies only to SESSION_TRANSACTED sessions with an open local xid; errors are printed
		// and not propagated, so closing continues.
		if (isLocalTransacted() && xid != null) {
			try {
				JMSTransactionManager.getInstance().rollbackLocal(xid);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An unknown or removed ID yields a StaleJMSConsumer instead of null, so callers always get a
	 * handler.
	 */
	MessageHandler getConsumer(int consumerID) {
		MessageHandler consumer = findConsumer(consumerID);
		if (consumer == null)
			return new StaleJMSConsumer();
		return consumer;
	}

	/**
	 * Same as getConsumer: a missing producer ID yields a StaleJMSProducer.
	 */
	MessageHandler getProducer(int producerID) {
		MessageHandler producer = findProducer(producerID);
		if (producer == null)
			return new StaleJMSProducer();
		return producer;
	}

	private MessageHandler findConsumer(int consumerID) {
		return consumerList.get(consumerID);
	}

	private MessageHandler findProducer(int producerID) {
		return producerList.get(producerID);
	}

	private void addConsumer(int consumerID, JMSConsumer consumer) {
		consumerList.put(consumerID, consumer);
	}

	private void addProducer(int producerID, JMSProducer producer) {
		producerList.put(producerID, producer);
	}

	public void removeConsumer(int consumerID) {
		consumerList.remove(consumerID);
	}

	public void removeProducer(int producerID) {
		producerList.remove(producerID);
	}

	public MessageSerialExecutable<MessageContainer> getMessageHandler() {
		return messageHandler;
	}

	public JMSSessionResource getMBeanObject() {
		return resource;
	}

	public void addJMSProducerStats(JMSEndpointStatsHolder jmsProducerStats) {
		stats.addJMSProducerStats(jmsProducerStats);
	}

	public void addJMSConsumerStats(JMSEndpointStatsHolder jmsConsumerStats) {
		stats.addJMSConsumerStats(jmsConsumerStats);
	}

	public void removeJMSProducerStats(JMSEndpointStatsHolder jmsProducerStats) {
		stats.removeJMSProducerStats(jmsProducerStats);
	}

	public void removeJMSConsumerStats(JMSEndpointStatsHolder jmsConsumerStats) {
		stats.removeJMSConsumerStats(jmsConsumerStats);
	}

	/**
	 * Each enlist method adds one XA object to the current participant and starts a local
	 * transaction first when no xid is bound.
	 */
	public void enlistProducer(ServerMessage message, DestinationManager manager) throws JMSException {
		getCurrentParticipant().addXAObject(manager.createXAProduction(message));
	}

	public void enlistConsumer(MessageID messageID, SubscriptionManager manager) throws JMSException {
		getCurrentParticipant().addXAObject(manager.createXAConsumption(messageID));
	}

	public void enlistTemporaryProducer(ServerMessage message) throws JMSException {
		getCurrentParticipant().addXAObject(connection.createXATemporaryProduction(message));
	}

	public void failedTransaction() // marks the current participant rollback-only
	{
		// For a session that is not SESSION_TRANSACTED and has no xid, nothing happens; errors are
		// printed so callers never see an exception.
		try {
			if (isTransacted())
				getCurrentParticipant().setRollbackOnly();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	public boolean isLocalTransacted() {
		return (ackMode == Session.SESSION_TRANSACTED);
	}

	/**
	 * True for SESSION_TRANSACTED sessions and for any session while an xid is bound, whether a
	 * global branch or a lazily started local one.
	 */
	public boolean isTransacted() {
		return (isLocalTransacted() || xid != null);
	}

	protected void returnBack(MultipleMessageHandleEvent message) {
		// Every consumer receives the whole event.
		Collection<JMSConsumer> collection = consumerList.values();
		JMSConsumer[] consumers = collection.toArray(new JMSConsumer[collection.size()]);
		for (JMSConsumer consumer : consumers) {
			consumer.returnBack(message);
		}
	}

	protected void returnBack(SingleMessageHandleEvent message) {
		Collection<JMSConsumer> collection = consumerList.values();
		JMSConsumer[] consumers = collection.toArray(new JMSConsumer[collection.size()]);
		for (JMSConsumer consumer : consumers) {
			consumer.returnBack(message);
		}
	}

	public void setReply(AdminMessage reply) {
		this.reply = reply;
	}

	public void onFailover() {
		try {
			// The sent flag is reset so the remembered reply goes out again; send errors are
			// swallowed so the endpoints below are still notified.
			if (reply != null) {
				reply.setSent(false);
				sendReply(reply);
			}
		} catch (JMSException e) {
			// ignore exception
		}

		Collection<JMSConsumer> jmsConsumers = consumerList.values();
		JMSConsumer[] consumers = jmsConsumers.toArray(new JMSConsumer[jmsConsumers.size()]);
		for (JMSConsumer consumer : consumers) {
			consumer.onFailover();
		}

		Collection<JMSProducer> jmsProducers = producerList.values();
		JMSProducer[] producers = jmsProducers.toArray(new JMSProducer[jmsProducers.size()]);
		for (JMSProducer producer : producers) {
			producer.onFailover();
		}
	}

	/**
	 * Each endpoint is shut down before resources are cleared; unlike close, this does not set the
	 * closed flag or call sessionRemoved.
	 */
	public void shutdownAll() {
		Collection<JMSConsumer> jmsConsumers = consumerList.values();
		JMSConsumer[] consumers = jmsConsumers.toArray(new JMSConsumer[jmsConsumers.size()]);
		for (JMSConsumer consumer : consumers) {
			consumer.shutdown();
		}

		Collection<JMSProducer> jmsProducers = producerList.values();
		JMSProducer[] producers = jmsProducers.toArray(new JMSProducer[jmsProducers.size()]);
		for (JMSProducer producer : producers) {
			producer.shutdown();
		}

		clearResource();
	}

	public void increaseMessage() {
		messageCount.increase();
	}


	public int getSessionID() {
		return sessionID;
	}

	/**
	 * The global ID is 32 bytes: an int format marker, the connection's entry ID, the connection
	 * ID, the session ID as an int, and the next counter value (4+8+8+4+8). The branch qualifier
	 * is empty and the format ID is a fixed constant.
	 */
	JMSXid createLocalXid() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutput dataOut = new DataOutputStream(out);

		// format
		dataOut.writeInt(0x1640b5c0);
		// broker
		dataOut.writeLong(connection.getEntryID());
		// connection
		dataOut.writeLong(connection.getConnectionID());
		// session
		dataOut.writeInt(getSessionID());
		// txID
		dataOut.writeLong(txIDGenerator.incrementAndGet());

		byte[] gtid = out.toByteArray();
		return new JMSXid(gtid, new byte[0], 9741);
	}

	public String getDigest() {
		// Returns the session name, the same value as toString.
		return sessionName + "";
	}

	public String toString() {
		return sessionName;
	}

	public int getAcknowledgeMode() {
		return ackMode;
	}

	/**
	 * Marks the current transaction rollback-only before notifying the endpoints. If no xid is
	 * bound in a SESSION_TRANSACTED session, this starts a local one first.
	 */
	public void onException(Exception e) {
		// Marking errors are only printed, so the consumers and then the producers are still
		// notified.
		failedTransaction();

		Collection<JMSConsumer> jmsConsumers = consumerList.values();
		JMSConsumer[] consumers = jmsConsumers.toArray(new JMSConsumer[jmsConsumers.size()]);
		for (JMSConsumer consumer : consumers) {
			consumer.onException(e);
		}

		Collection<JMSProducer> jmsProducers = producerList.values();
		JMSProducer[] producers = jmsProducers.toArray(new JMSProducer[jmsProducers.size()]);
		for (JMSProducer producer : producers) {
			producer.onException(e);
		}
	}
}
