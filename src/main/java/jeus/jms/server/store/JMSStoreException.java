/*
 * Store failure as a JMSException that can carry its cause.
 */
package jeus.jms.server.store;

import javax.jms.JMSException;

public class JMSStoreException extends JMSException {
    public JMSStoreException(String reason) {
        super(reason);
    }

    public JMSStoreException(String reason, Throwable cause) {
        super(reason);
        initCause(cause);
        // Only an Exception can be a linked exception, so an Error cause is kept solely as the
        // Throwable cause.
        if (cause instanceof Exception) {
            setLinkedException((Exception) cause);
        }
    }
}
