package jeus.jms.server.manager;

import java.util.HashSet;
import java.util.Set;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.config.ClusterTarget;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.ServerStatus;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;

/**
 * Picks target servers round-robin from a set that other calls may register into or unregister
 * from.
 */
public class AsyncTransmitRequestSender extends TransmitRequestSender {
	private final DispatchMessageQueue transmittedQueue;

	private final Set<String> targetServers = new HashSet<String>();
	private int index = 0;

	public AsyncTransmitRequestSender(MessageTransmitter transmitter, ClusterTarget target, DispatchMessageQueue transmittedQueue) {
		super(transmitter, target);
		this.transmittedQueue = transmittedQueue;
	}

	public void registerTargetServer(String targetServer) {
		synchronized (targetServers) {
			targetServers.add(targetServer);
		}
	}

	public void unregisterTargetServer(String targetServer) {
		synchronized (targetServers) {
			targetServers.remove(targetServer);
		}
	}

	@Override
	protected String getNextTargetServer() {
		synchronized (targetServers) {
			if (targetServers.isEmpty())
				return null;
			// The index moves forward before use and wraps at the set size. With 3 servers, index
			// 2 becomes 0. The order is whatever order the HashSet iterates in at that moment.
			index++;
			if (index >= targetServers.size())
				index = 0;
			String[] array = new String[targetServers.size()];
			targetServers.toArray(array);
			return array[index];
		}
	}

	@Override
	protected void releaseLatch() {
		// Counts the latch down only once the transmitted queue is empty. Holding the queue lock
		// keeps the size check and the countdown together.
		synchronized (transmittedQueue) {
			if (transmittedQueue.getSize() == 0)
				latch.countDown();
		}
	}

	/**
	 * True if any registered server reports BOOTED. False when none is registered.
	 */
	public boolean isDispatchable() {
		JMSClusterManager clusterManager = JMSEngine.getJMSClusterManager();
		synchronized (targetServers) {
			for (String targetServer : targetServers) {
				ServerStatus s = clusterManager.getServerStatus(targetServer);
				if (s == ServerStatus.BOOTED) {
					return true;
				}
			}
		}
		return false;
	}
}
