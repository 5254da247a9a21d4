/*
 * Represents a waiting request for one message on behalf of a remote server. Each message handed
 * to execute is sent to the stored demanding server name and cluster target through the cluster
 * transmit protocol. The deadline is fixed once at construction from the timeout, and a one-shot
 * flag decides validity.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.manager.SyncMessageRequest;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.message.ServerMessage;

public class RemoteSyncMessageRequest<T extends ServerMessage> implements SyncMessageRequest<T> {
    private String demandingServerName;
    private ClusterTargetInfo target;
    private long due;
    private long timeout;
    /**
     * Atomic, so when several threads call invalidate, compareAndSet lets only the first one get
     * true.
     */
    private AtomicBoolean invalid = new AtomicBoolean(false);

    public RemoteSyncMessageRequest(String demandingServerName, ClusterTargetInfo target, long timeout) {
        this.demandingServerName = demandingServerName;
        this.target = target;
        this.timeout = timeout;
        // Example: a 5000 ms timeout created at clock 1000 gives due 6000.
        this.due = System.currentTimeMillis() + timeout;
    }

    @Override
    public boolean isValid() {
        return !invalid.get();
    }

    @Override
    public boolean isWait() {
        return true;
    }

    @Override
    public boolean checkTimeout() {
        // True while the deadline has not passed. With due 6000 it still holds at 6000 and turns
        // false from 6001.
        return due >= System.currentTimeMillis();
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public boolean invalidate() {
        return invalid.compareAndSet(false, true);
    }

    @Override
    public void execute(T message) {

        final List<ServerMessage> messages = new ArrayList<ServerMessage>();
        messages.add(message);

        // The send runs on a pooled thread, so execute returns without waiting for the
        // transmission.
        ThreadExecuteManager.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JMSEngine.getJMSClusterManager().getTransmitProtocol().startTransmit(demandingServerName, target,
                        messages);
            }

        });
    }

    @Override
    public boolean isSelected(ServerMessage message) {
        return true;
    }

    public ClusterTargetInfo.Type getType() {
        return target.getType();
    }
}
