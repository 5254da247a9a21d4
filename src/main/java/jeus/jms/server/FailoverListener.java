package jeus.jms.server;

/**
 * Told when the remote client of an entry reconnects: JMSRemoteClientEntry passes it on to its
 * connections, which pass it on to their sessions, consumers and producers, each of which sends
 * its last reply again.
 */
public interface FailoverListener {
	void onFailover();
}
