package jeus.jms.common;

/**
 * Life cycle of a component: init, then start; prepareShutdown announces the end, shutdown ends
 * the component itself and shutdownAll also ends what it owns.
 */
public interface LifeCycle {

	void init() throws Exception;

	void start() throws Exception;

	void prepareShutdown();

	void shutdown();

	void shutdownAll();
}
