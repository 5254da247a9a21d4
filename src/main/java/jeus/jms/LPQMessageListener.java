package jeus.jms;

/**
 * Listener a session holds while it sends through the local persistent queue (LPQ).
 */
public interface LPQMessageListener {
}
