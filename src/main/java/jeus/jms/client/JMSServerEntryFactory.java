package jeus.jms.client;

import javax.jms.JMSException;

import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.comm.JMSServiceChannelUtil;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.JMSLocalClientEntry;
import jeus.jms.server.JMSLocalServerEntry;

/**
 * Gives the connections of a connection factory the entry they share. A broker whose service
 * channel is in this VM is reached without a socket; any other over its service channel. An entry
 * whose connection to the broker is lost or whose last connection closed is replaced by a new one.
 * Callers keep this factory's lock until their connection is registered with the entry, so the
 * entry is not shut down under them.
 */
public class JMSServerEntryFactory {
	private final JMSServerEntryContext context;
	private JMSServerEntry entry;

	public JMSServerEntryFactory(JMSServerEntryContext context) {
		this.context = context;
	}

	public synchronized JMSServerEntry getEntry() throws JMSException {
		if (entry == null || entry.isClosed())
			entry = createEntry();
		return entry;
	}

	/**
	 * The entry gives no new connection from now on.
	 */
	public synchronized void connectionClosed(JMSServerEntry closed) {
		if (entry == closed)
			entry = null;
	}

	private JMSServerEntry createEntry() throws JMSException {
		boolean local = isLocal();
		JMSServerEntry created = null;
		try {
			if (local) {
				JMSLocalServerEntry localEntry = new JMSLocalServerEntry(context);
				localEntry.setMessagePeer(new JMSLocalClientEntry(localEntry));
				created = localEntry;
			} else {
				created = new JMSRemoteServerEntry(context);
			}
			created.init();
			created.start();
			return created;
		} catch (Exception e) {
			if (created != null)
				created.shutdown();
			if (e instanceof JMSException)
				throw (JMSException) e;
			throw JMSExceptionFactory.createJMSException(local ? JeusMessage_JMS._2013 : JeusMessage_JMS._2014, e);
		}
	}

	private boolean isLocal() {
		for (JMSServiceChannelAddress address : context.getActiveAddresses()) {
			if (JMSServiceChannelUtil.isLocalAddress(address))
				return true;
		}
		return false;
	}
}
