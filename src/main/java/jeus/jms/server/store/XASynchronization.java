package jeus.jms.server.store;

import javax.jms.JMSException;

/**
 * Collects what the stores defer while an XA participant runs a phase, and writes it at once at
 * the phase's end. It is empty again afterwards.
 */
public interface XASynchronization {
    void synchronize() throws JMSException;
}
