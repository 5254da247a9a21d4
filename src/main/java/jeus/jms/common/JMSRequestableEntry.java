package jeus.jms.common;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.MessageHandler;

/**
 * Contract for entries that send requests and match replies by observer ID.
 */
public interface JMSRequestableEntry extends JMSEntry {

    /**
     * Registers the observer before sending. The returned request is then passed to waitSyncReply.
     */
    JMSSyncRequest sendSyncRequest(MessageContainer request) throws JMSException;

    /**
     * Sends a synchronous request directly.
     * @param request the outgoing request
     * @return a request for the message
     */
    JMSSyncRequest sendSyncRequestDirect(MessageContainer request) throws JMSException;

    /*
     * Waits for the reply of a synchronous request.
     */
    MessageContainer waitSyncReply(JMSSyncRequest jmsrequest,
                                            long blockingTime)
            throws JMSException;

    /**
     * The direct flag selects sendSyncRequestDirect over sendSyncRequest. Throws if no reply comes
     * within blockingTime.
     */
    MessageContainer sendAndWaitSyncRequest(MessageContainer message, long blockingTime, boolean direct)
            throws JMSException;

    // handle exceptions for a request
    void cancelOutboundRequest(MessageContainer mc, JMSException ex);
    boolean isValidRequest(MessageContainer mc);
    void replyAndFireException(MessageContainer mc, MessageContainer reply, JMSException ex);
    void fireException(MessageContainer request, JMSException ex);

    void setRequestBlockingTime(MessageContainer req);

    /**
     * Ignores the callback of an outbound request.
     * @param mc
     */
    void ignoreOutboundRequest(MessageContainer mc);

    // request callback specific.
    void sendAsyncRequest(MessageHandler replyHandler, MessageContainer request) throws JMSException;

    void handleRequestMessage(MessageContainer request);
    /**
     * Receives replies whose observer is gone or that the observer rejected.
     */
    void handleMissingMessage(MessageContainer mc, JMSException ex);

    /*
     * Send functions that send in different ways.
     */
    void sendNotifyMessage(MessageContainer mc) throws JMSException;
    void sendRequestMessage(MessageContainer mc) throws JMSException;
    void sendReplyMessage(MessageContainer mc) throws JMSException;
    void sendRequestDirect(MessageContainer mc) throws JMSException;
    void sendReplyDirect(MessageContainer mc) throws JMSException;

}
