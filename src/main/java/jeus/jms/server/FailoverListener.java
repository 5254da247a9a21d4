package jeus.jms.server;

/**
 * Told when the remote client of an entry reconnects (onFailover) or its transport fails
 * (onException). JMSRemoteClientEntry passes both on to its connections, which pass them on to
 * their sessions, consumers and producers.
 */
public interface FailoverListener {
	void onFailover();

	void onException(Exception e);
}
