/*
 * Relays the result of an asynchronous send to a CompletionListener. On either outcome it first
 * tells the session the send is finished and makes the sent message readable. It then calls
 * onCompletion on success or onException on failure.
 */
package jeus.jms.client.facility.producer;

import javax.jms.CompletionListener;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;

import jeus.jms.client.facility.context.JMSThreadContext;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.MessageHandler;

public class CompletionHandlerAdaptor implements MessageHandler {

    private JeusSession session;

    private CompletionListener listener;

    private ClientMessage sent;

    public CompletionHandlerAdaptor(JeusSession session, CompletionListener listener, ClientMessage sent) {
        this.session = session;
        this.listener = listener;
        this.sent = sent;
    }

    public void handleMessage(MessageContainer packet) throws JMSException {
        session.completeAsyncSend(sent);
        JMSThreadContext.enterOnCompletion(session.getConnection().getFacilityID(), session.getFacilityID());
        // completing becomes true only after setReadable returns. So a JMSRuntimeException from
        // setReadable goes to onException, while one thrown by onCompletion is rethrown to the
        // caller.
        boolean completing = false;
        try {
            sent.setReadable(true);
            completing = true;
            listener.onCompletion(sent);
        } catch (final JMSRuntimeException e) {
            if (completing) {
                throw e;
            }
            listener.onException(sent, e);
        } finally {
            // Runs even when the listener throws, so the completion context entered above is
            // always left.
            JMSThreadContext.exitOnCompletion();
        }
    }

    public void handleException(MessageContainer mc, JMSException ex) {
        session.completeAsyncSend(sent);
        sent.setReadable(true);
        listener.onException(sent, ex);
    }
}
