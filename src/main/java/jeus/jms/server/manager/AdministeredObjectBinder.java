package jeus.jms.server.manager;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * Binds the destinations in the naming service under their export names, so clients look them
 * up. A destination that is not exported (the dead letter queue) is not bound.
 */
class AdministeredObjectBinder {

    static void bind(String exportName, Object object, boolean exported) throws JMSException {
        if (!exported)
            return;
        try {
            new InitialContext().rebind(exportName, object);
        } catch (NamingException e) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._8, object, exportName, e);
        }
    }

    /**
     * A name that is not bound is not an error.
     */
    static void unbindGracefully(String exportName, boolean exported) throws JMSException {
        if (!exported)
            return;
        try {
            new InitialContext().unbind(exportName);
        } catch (NameNotFoundException e) {
        } catch (NamingException e) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._13, exportName, e);
        }
    }
}
