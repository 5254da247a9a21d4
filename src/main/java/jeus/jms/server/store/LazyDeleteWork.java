package jeus.jms.server.store;

/**
 * Store clean-up that may run later on the delete queue.
 */
public interface LazyDeleteWork extends Runnable {
}
