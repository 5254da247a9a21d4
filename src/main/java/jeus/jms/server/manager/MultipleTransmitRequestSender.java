/*
 * Sends transmit requests to a set of registered target servers in turn, in round-robin order. The
 * set is guarded by its own monitor, and the rotating index is advanced under the same lock. The
 * sender counts as transmittable as long as the cluster manager reports any registered server as
 * booted.
 */
package jeus.jms.server.manager;

import java.util.HashSet;
import java.util.Set;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.ServerStatus;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;

public class MultipleTransmitRequestSender extends TransmitRequestSender {
    private final Set<String> targetServers = new HashSet<String>();
    private int index = 0;

    public MultipleTransmitRequestSender(MessageTransmitter clusterTransmitter, DispatchMessageQueue interceptor) {
        super(clusterTransmitter, interceptor);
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
    protected String getTargetServer() {
        synchronized (targetServers) {
            if (targetServers.isEmpty()) {
                // With no registered servers there is no target, and null is returned.
                return null;
            }

            // The index is advanced before it is used. With three servers, successive calls return
            // the entries at 1, 2, 0, 1 and so on; with one server the index always wraps back to
            // 0. The array is rebuilt on each call in HashSet iteration order, so a change in the
            // set can shift the rotation.
            index++;
            if (index >= targetServers.size()) {
                index = 0;
            }

            String[] array = new String[targetServers.size()];
            targetServers.toArray(array);

            return array[index];
        }
    }

    @Override
    public boolean isTransmittable() {
        JMSClusterManager clusterManager = JMSEngine.getJMSClusterManager();
        synchronized (targetServers) {
            // Stops at the first booted server; an empty set returns false.
            for (String targetServer : targetServers) {
                ServerStatus status = clusterManager.getServerStatus(targetServer);

                if (status == ServerStatus.BOOTED) {
                    return true;
                }
            }

            return false;
        }
    }
}
