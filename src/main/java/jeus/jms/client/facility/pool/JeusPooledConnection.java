package jeus.jms.client.facility.pool;

import java.util.Deque;

import javax.jms.JMSException;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.connection.JeusConnection;

/**
 * The connection of a pooled JMSContext. Closing it puts it back in its pool, where the next
 * context takes it with a new session; it is closed for good only once it is no longer pooled.
 */
public class JeusPooledConnection extends JeusConnection {
	private final Deque<JeusPooledConnection> pool;

	public JeusPooledConnection(Deque<JeusPooledConnection> pool, JMSServerEntry entry, String clientID, int type,
			String userName, String password) {
		super(entry, clientID, type, userName, password);
		this.pool = pool;
	}

	@Override
	public void close() throws JMSException {
		synchronized (pool) {
			if (!pool.contains(this)) {
				pool.addLast(this);
				return;
			}
			pool.remove(this);
		}
		super.close();
	}
}
