package jeus.jms.common.destination;

import javax.jms.Topic;
import javax.naming.Reference;

/**
 * A topic. A topic delivered by multicast also names the group address and port and the buffer
 * and thread pool sizes of its UDP transport.
 */
public class JeusTopic extends JeusDestination implements Topic {
	private static final long serialVersionUID = 1L;

	private String multicastAddress;
	private int multicastPort;
	private int bufferSize;
	private int threadPoolMinSize;
	private int threadPoolMaxSize;

	public JeusTopic(String brokerName, String name) {
		super((byte) 84, brokerName, name);
	}

	protected JeusTopic(byte type, String brokerName, String name) {
		super(type, brokerName, name);
	}

	public String getTopicName() {
		return getLocalName();
	}

	public String getMulticastAddress() {
		return multicastAddress;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getThreadPoolMinSize() {
		return threadPoolMinSize;
	}

	public int getThreadPoolMaxSize() {
		return threadPoolMaxSize;
	}

	/** The multicast settings of the topic's configuration; a null address keeps it off multicast. */
	public void setMulticast(String address, int port, int bufferSize, int threadPoolMinSize, int threadPoolMaxSize) {
		this.multicastAddress = address;
		this.multicastPort = port;
		this.bufferSize = bufferSize;
		this.threadPoolMinSize = threadPoolMinSize;
		this.threadPoolMaxSize = threadPoolMaxSize;
	}

	/** The multicast settings travel in the reference, so a topic looked up has them. */
	@Override
	protected Reference createReference() {
		Reference ref = new Reference(JeusTopic.class.getName(), DestinationOF.class.getName(), null);
		if (multicastAddress != null)
			ref.add(new JeusQueue.ObjectRefAddr("multicast", new Object[] { multicastAddress, multicastPort, bufferSize,
					threadPoolMinSize, threadPoolMaxSize }));
		return ref;
	}
}
