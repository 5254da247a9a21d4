package jeus.jms.client.comm;

import java.util.Collection;
import java.util.Collections;

import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.net.SocketID;
import jeus.transport.MessageTransport;
import jeus.util.logging.JeusLogger;

/**
 * Connects a client transport to the service channel of one broker and asks it for an entry.
 */
public class TransportConnector {
	private static final JeusLogger logger = LogUtils.getLogger(TransportConnector.class);

	private final JMSServiceChannelAddress address;

	public TransportConnector(JMSServiceChannelAddress address) {
		this.address = address;
	}

	public Collection<JMSServiceChannelAddress> getAddresses() {
		return Collections.singletonList(address);
	}

	/**
	 * Opens the socket and sends the create-entry request; the broker's answer comes to the
	 * transport's listener. Returns false when the broker cannot be reached.
	 */
	public boolean connect(MessageTransport transport, AdminMessage createEntry) {
		try {
			transport.connect(new SocketID(address.getAddress(), address.getPort(), address.getVirtualID()));
			transport.start();
			transport.oneway(createEntry);
			return true;
		} catch (Exception e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2612_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2612_LEVEL, JeusMessage_JMS2._2612, e);
			try {
				if (transport.isRunning())
					transport.stop();
			} catch (Throwable ignore) {
			}
			return false;
		}
	}

	public String toString() {
		return "TransportConnector[" + address + "]";
	}
}
