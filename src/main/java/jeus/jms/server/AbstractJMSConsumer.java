/*
 * Adds management-bean registration and a stored admin reply to the consumer base class.
 * Activation registers the bean before the base activation, and if either step throws a
 * JMSException, shutdown runs before the exception is rethrown. Shutdown runs the base shutdown
 * first and then removes the bean. On failover, the last stored reply is marked unsent and sent
 * again.
 */
package jeus.jms.server;

import javax.jms.JMSException;
import javax.management.ObjectName;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.manager.DispatchableSubscriptionManager;
import jeus.jms.server.mbean.JMSEndPointResource;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;

public abstract class AbstractJMSConsumer extends AbstractConsumer {

    protected JMSEndPointResource mbean;
    protected JMSEndpointStatsHolder stats;

    /**
     * Volatile so a reply stored by setReply on one thread is seen by onFailover on another.
     */
    protected volatile AdminMessage reply;

    protected AbstractJMSConsumer(DispatchableSubscriptionManager manager, long entryID, int connectionID,
                                  int consumerID, String consumerName) {
        super(manager, entryID, connectionID, consumerID, consumerName);
    }

    @Override
    public void activate() throws JMSException {
        try {
            registerMBean();
            super.activate();
        } catch (JMSException e) {
            shutdown();
            throw e;
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        destroyMBean();
    }

    @Override
    public void onFailover() {
        // A JMSException during resend is dropped, and the reply stays stored for any later
        // failover.
        try {
            if (reply != null) {
                reply.setSent(false);
                sendReply(reply);
            }
        } catch (JMSException ignored) {
        }
    }

    public void setReply(AdminMessage reply) {
        this.reply = reply;
    }

    /**
     * Runs before the base activation; a JMSException from it triggers shutdown.
     */
    public abstract void registerMBean() throws JMSException;

    /**
     * The synchronized null check means repeated shutdowns destroy the bean only once, and
     * getObjectName then returns null.
     */
    synchronized void destroyMBean() {
        if (mbean == null)
            return;

        mbean.destroyMBean();
        mbean = null;
    }

    public ObjectName getObjectName() {
        return (mbean == null) ? null : mbean.getObjectName();
    }

    public JMSEndpointStatsHolder getStats() {
        return stats;
    }
}
