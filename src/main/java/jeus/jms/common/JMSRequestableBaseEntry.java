package jeus.jms.common;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSAsyncRequest;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSRequest;
import jeus.jms.common.util.JMSRequestManager;
import jeus.jms.common.util.JMSRouteRequest;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.util.message.JeusMessageBundles;

/**
 * Request/reply on top of sendData. Each outbound request registers an observer with
 * requestManager, and the observer ID carried in the message matches replies back to it.
 */
public abstract class JMSRequestableBaseEntry extends JMSBaseEntry implements JMSRequestableEntry {

    protected final JMSRequestManager requestManager;
    protected final ReplyMessageHandler replyMessageHandler;

    protected JMSRequestableBaseEntry(JMSRequestManager requestManager, SerialExecutor internalExecutor) {
        super(internalExecutor);
        this.requestManager = requestManager;
        this.replyMessageHandler = new ReplyMessageHandler();
    }

    protected JMSRequestableBaseEntry(JMSRequestManager requestManager, SerialExecutor endpointExecutor, SerialExecutor internalExecutor) {
        super(endpointExecutor, internalExecutor);
        this.requestManager = requestManager;
        this.replyMessageHandler = new ReplyMessageHandler();
    }

  public void sendRequestMessage(MessageContainer mc) throws JMSException {

    // The receiver uses this flag to tell requests from replies, for example in isValidRequest and
    // handleArrivedMessage.
    mc.setRequestFlag(true);
    sendData(mc);
  }

  /**
   * Sends the reply message
   * @param mc the outgoing message
   */
  public void sendReplyMessage(MessageContainer mc) throws JMSException {

    mc.setRequestFlag(false);
    sendData(mc);
  }

  public void sendNotifyMessage(MessageContainer msg) throws JMSException {

    // Direct messages bypass sendData and go through sendDataDirectly.
    if (msg.isDirect()) {
      sendNotifyMessageDirect(msg);
    } else {

      // No observer is registered for a notification, so it is marked unobserved.
      msg.setObserved(false);

      sendData(msg);
    }
  }

    // Direct message support.
    public void sendNotifyMessageDirect(MessageContainer msg) throws JMSException {

        msg.setObserved(false);

        sendDataDirectly(msg);
    }
    public void sendRequestDirect(MessageContainer msg) throws JMSException {

        msg.setRequestFlag(true);

        sendDataDirectly(msg);
    }
    public void sendReplyDirect(MessageContainer msg) throws JMSException {

        msg.setRequestFlag(false);

        sendDataDirectly(msg);
    }

  /**
   * Sends a synchronous request and returns the request object to wait on.
   * @param request the outgoing request
   * @return a request for the message
   */
  public JMSSyncRequest sendSyncRequest(MessageContainer request) throws JMSException {

    // Register an observer
    JMSSyncRequest sreq = registerRequest(request);

    // The observer is registered before sending so a fast reply cannot arrive without one. On a
    // send failure it is removed again so it does not linger.
    try {
      // Send the request
      sendRequestMessage(request);
      return sreq;
    }
    catch (JMSException e) {
      // Unregister the observer in case of exception
      this.removeObserver(sreq.getObserverID());
      throw e;
    }
  }

    public JMSSyncRequest sendSyncRequestDirect(MessageContainer request)
            throws JMSException {

        // Register an observer
        JMSSyncRequest sreq = registerRequest(request);

        try {
            // Send the request
            sendRequestDirect(request);
            return sreq;
        } catch (JMSException e) {
            // Unregister the observer in case of exception
            this.removeObserver(sreq.getObserverID());
            throw e;
        }

    }

  /**
   * Adds a reply processor for the request and sends it
   * @param request the outgoing request
   * @param reply the reply processor
   */
  public void sendAsyncRequest(MessageHandler reply,
                                MessageContainer request) throws JMSException {

    // Add the observer that will process the reply
    registerCallbackRequest(reply, request);

    // The same registration order as sendSyncRequest applies. The observer ID was written into the
    // request by registerCallbackRequest.
    try {
      // Send the request
      sendRequestMessage(request);
    } catch (JMSException e) {
      // Remove the observer that processes the reply in case of exception
      this.removeObserver(request.getObserverID());
      throw e;
    }
  }

  /**
   * Waits for reply request
   * @param request the outgoing request
   * @param timeout how much to wait for reply
   * @return a reply for this request
   * @exception JMSException
   */
  public MessageContainer waitSyncReply(JMSSyncRequest request, long timeout) throws JMSException {

    flushWorks();

    // A negative timeout is treated as zero.
    long remain = timeout < 0 ? 0 : timeout;
    // A null result means no reply came within the wait. The observer is removed, so a late reply
    // goes to handleMissingMessage.
    MessageContainer reply = request.waitResult(remain);

    if (reply == null) {

      // make sure the observer is removed
      this.removeObserver(request.getObserverID());

      throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3134, request);
    }

    return reply;
  }

  public MessageContainer sendAndWaitSyncRequest(MessageContainer request, long timeout, boolean isDirect) throws JMSException
  {
      JMSSyncRequest jmsrequest;
      if (isDirect)
          jmsrequest = this.sendSyncRequestDirect(request);
      else
          jmsrequest = this.sendSyncRequest(request);
      
      // Throws if no reply arrives within the timeout, after the observer has been removed.
      return waitSyncReply(jmsrequest, timeout);
  }
  
  public void cancelOutboundRequest(MessageContainer mc, JMSException ex) {
    requestManager.cancelObserverByException(mc.getObserverID(), ex);
  }

  public void ignoreOutboundRequest(MessageContainer mc) {
    requestManager.cancelObserver(mc.getObserverID());
  }

  public void replyAndFireException(MessageContainer req, MessageContainer reply,
                                                                JMSException ex) {
    // just nothing... per endpoint ...
  }

  public void fireException(MessageContainer mc, JMSException ex) {
    // just nothing... per endpoint ...
  }

  public boolean isValidRequest(MessageContainer mc) {
    return mc.isRequestMessage() && requestManager.isValidRequest(mc.getObserverID());
  }

  public void setRequestBlockingTime(MessageContainer req) {
    // just nothing... per endpoint ...
  }

  /**
   * At this level, will send a failed reply.
   */
  public void sendFailedReply(MessageContainer request, JMSException ex) {

    // Only requests get a failed reply, since nothing waits on any other message.
    if (! request.isRequestMessage()) return;

    if (logger.isLoggable(JeusMessage_JMS1._1231_LEVEL))
      logger.log(JeusMessage_JMS1._1231_LEVEL, JeusMessage_JMS1._1231, request, ex);

    // The reply reuses the request's meta header.
    AdminMessage reply = MessageUtil.createAdminMessage(request.getMetaHeader());
    reply.setException(ex);

    // A send failure is only logged, since this already runs on an error path.
    try { sendReplyMessage(reply); }
    catch (JMSException e) {
      if (logger.isLoggable(JeusMessage_JMS1._1232_LEVEL))
        logger.log(JeusMessage_JMS1._1232_LEVEL, JeusMessage_JMS1._1232, reply, e);
    }
  }

  public void onFailedMessage(MessageContainer mc, JMSException e) {

    // for an error, inform the requester.
    if (! mc.isRequestMessage()) return;

    // default behavior
    handleFailedMessage(mc, e);
  }

  /**
   * Called when a message arrives. Replies are passed to the reply handler,
   * other messages to handleRequestMessage.
   * @param mc the arrived message
   */
  public void handleArrivedMessage(MessageContainer mc) {
    // Replies are queued on internalExecutor and handled one at a time. Requests are handled on
    // the calling thread.
    if (mc.isReplyMessage()) {
      // handle specifically.
      internalExecutor.execute(replyMessageHandler, mc);
    }
    else {
      // handle specifically. only for a request
      handleRequestMessage(mc);
    }
  }

  /**
   * This default handler finds and invokes the message failure handler for the failed request.
   * @param failedMessage The message which has failed.
   * @param ex The exception which has been thrown during the processing of the message. 
   */
  public void handleFailedMessage(MessageContainer failedMessage, JMSException ex) {

    // We should find the observer and notify.
    int observerID = failedMessage.getObserverID();
    // Removing the observer means a failure notifies it at most once. An observer already gone,
    // for example after a timeout, is ignored.
    JMSRequest request = removeObserver(observerID);
    
    if (request != null) {
        // Notify the failure.
        request.messageFailed(failedMessage, ex);
    }
  }

  /**
   * The ID assigned by registerObserver is copied into the message. This must happen before
   * sending, or the reply cannot be matched.
   */
  public JMSSyncRequest registerRequest(MessageContainer msg) {
    JMSSyncRequest request = new JMSSyncRequest(msg);
    requestManager.registerObserver(request);
    msg.setObserverID(request.getObserverID());
    return request;
  }

  protected void registerCallbackRequest(MessageHandler callback, MessageContainer msg) {
    JMSRequest request = new JMSAsyncRequest(msg, callback);
    requestManager.registerObserver(request);
    msg.setObserverID(request.getObserverID());
  }

  /*
   * During a route, we have to save the original observer.
   */
  protected void registerRoutingRequest(MessageContainer msg, MessageHandler handler) {
      // The message's previous observer ID is kept in the route request while the message takes
      // the new ID.
      int oldid = msg.getObserverID();
      JMSRequest request = new JMSRouteRequest(msg, handler, oldid);
      requestManager.registerObserver(request);
      msg.setObserverID(request.getObserverID());
  }
  
  // on closing
  protected void cancelOutBoundRequests() {
    JMSException ex = JMSExceptionFactory.createJMSException(JeusMessage_JMS._3135,
                                                                requestManager);
    // Every pending request fails with this one exception.
    requestManager.cancelObserversByException(ex); // will unregister all
  }

    public void cancelMessageRequest(JMSSyncRequest jmsrequest)
    {
        requestManager.cancelObserver(jmsrequest.getObserverID());
    }
  /**
   * Unregisters a request and returns it. Called on receiving the reply to a
   * request.
   * @param id the request's identifier
   * @return the associated request
   */
  protected JMSRequest removeObserver(int id) {
    return requestManager.removeObserver(id);
  }

  // Replies are processed serially.
  private class ReplyMessageHandler extends MessageSerialExecutable<MessageContainer>
  implements MessageHandler {

      public boolean process(MessageContainer mc) throws Exception {
          handleMessage(mc);
          return true;
      }

    public void handleMessage(MessageContainer mc) throws JMSException {

      int id = mc.getObserverID();
      // Removing the observer claims it, so a duplicate reply for the same ID finds nothing.
      JMSRequest request = removeObserver(id);

      // Observer may be null due to timeout
      if (request == null || request.messageArrived(mc) == false) {
        // A rejected reply goes to the missing-message path.
        handleMissingMessage(mc, null); // we could not find the observer...
      }
      // Handle multiple response in the case the response will be sent back asynchronously
      if (request != null && !request.isDone()) {// just keep it for next reply turn.
        // A request expecting more replies is re-registered, even if this reply was rejected.
        // Until then it is briefly absent from requestManager.
        requestManager.registerObserver(request);
      }

    }

    /**
     * Failures are ignored on the reply path.
     */
    public void handleException(MessageContainer mc, JMSException e) {}

    public String toString() {
        Object [] args = { JMSRequestableBaseEntry.this.name,  Integer.valueOf(size()) };
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._32051, args);
    }
  }
}
