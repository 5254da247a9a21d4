/*
 * Interface only; a provider's implementation is created by AvailabilityEntryFactory.
 * AvailabilityEntryDiscovery, for example, probes one member through sendAndWaitSyncRequest and
 * reports an outcome to all members through broadcastAllWithoutException. Incoming cluster
 * messages reach the callback registered for their opcode, and those no callback takes reach the
 * registered event listeners.
 */
package jeus.jms.server.availability;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.availability.management.AvailabilityAgent;
import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.server.cluster.facility.impl.MultiSyncAggregator;
import jeus.util.HostInfo;
import jeus.util.pool.ScheduleTask;

/**
 * The engine's view of the cluster: membership, messaging between members and a cache replicated
 * on every member. Messages sent to one member are wrapped with MessageWrapper.wrapForServer.
 */
public interface AvailabilityEntry {
	void init() throws Exception;

	void start() throws Exception;

	void prepareShutdown();

	void shutdown();

	void shutdownAll();

	void setAgent(AvailabilityAgent agent);

	AvailabilityAgentExtension getAgent();

	void registerAvailabilityEventListener(AvailabilityEventListener listener);

	/**
	 * One callback per opcode; its messages then bypass the event listeners.
	 */
	void registerAvailabilityMessageCallback(byte opcode, AvailabilityMessageCallback callback);

	void sendRequestMessage(MessageContainer message) throws JMSException;

	void sendReplyMessage(MessageContainer message) throws JMSException;

	void sendNotifyMessage(MessageContainer message) throws JMSException;

	JMSSyncRequest sendSyncRequest(MessageContainer request) throws JMSException;

	/**
	 * AvailabilityEntryDiscovery passes a message wrapped for a single server, isDirect false, and
	 * a timeout it compares against System.currentTimeMillis, so in milliseconds; a failed or
	 * unanswered request surfaces as JMSException.
	 */
	MessageContainer sendAndWaitSyncRequest(MessageContainer request, long timeout, boolean isDirect) throws JMSException;

	/**
	 * The WithoutException variants report no failure to the caller, so they fit places that
	 * cannot throw, such as the end of a discovery run.
	 */
	void broadcastAllWithoutException(MessageContainer message);

	void broadcastClusterWithoutException(MessageContainer message);

	/**
	 * Removes this server from the given set.
	 */
	void broadcastWithoutException(Set<String> servers, MessageContainer message);

	void sendWithoutException(String serverName, MessageContainer message);

	/**
	 * Sends at once and then every CONFIRM_TIMEOUT until the returned task is cancelled.
	 */
	ScheduleTask scheduleSendRequest(String serverName, MessageContainer message);

	/**
	 * The returned aggregator collects the answers of the members reached, each waited for at most
	 * the timeout.
	 */
	MultiSyncAggregator broadcastAllAndWaitAsyncRequest(MessageContainer message, long timeout);

	MultiSyncAggregator broadcastClusterAndWaitAsyncRequest(MessageContainer message, long timeout);

	MultiSyncAggregator broadcastAndWaitAsyncRequest(Set<String> servers, MessageContainer message, long timeout);

	/**
	 * The names of the living members, this server included, in a set the caller may change.
	 */
	Set<String> available();

	boolean isMaster();

	String getMaster();

	void informEntryReady();

	HostInfo getHostInfo(String serverName);

	/**
	 * Keys are grouped by scope; the longer overloads add a wait bound and an ownership flag.
	 */
	void addToCache(String scope, Serializable key, Serializable value) throws JMSException;

	void addToCache(String scope, Serializable key, Serializable value, boolean ownership) throws JMSException;

	void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit)
			throws JMSException;

	void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit,
			boolean ownership) throws JMSException;

	Serializable getFromCache(String scope, Serializable key) throws JMSException;

	Serializable getFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit) throws JMSException;

	/**
	 * Returns every key and value of one scope as a map.
	 */
	Map<Serializable, Serializable> getAllFromCache(String scope) throws JMSException;

	Map<Serializable, Serializable> getAllFromCache(String scope, long timeout, TimeUnit timeUnit) throws JMSException;

	void removeFromCache(String scope, Serializable key) throws JMSException;

	void removeFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit) throws JMSException;
}
