// Stand-in for the host application server's contract with the engines it runs: the host
// validates and creates an engine, starts it, and on shutdown stops it (within a grace period in
// milliseconds, which stopEngine returns what is left of) and destroys it.
package jeus.server;

import java.util.List;

public interface JeusEngine {
	void validateEngine() throws Exception;

	void createEngine(List<String> args) throws Exception;

	void startEngine() throws Exception;

	void notifyServerShutdown();

	void blockNewRequests();

	long stopEngine(long gracePeriod);

	void destroyEngine();
}
