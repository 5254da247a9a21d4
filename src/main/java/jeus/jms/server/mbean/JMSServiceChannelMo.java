/*
 * Exposes one service channel as a management bean whose client limit, keep-alive and security
 * flag are read from the channel's configuration on each call, not copied. The static factory
 * builds the object and then registers it under its parent resource's object name. It also keeps a
 * list of connection statistics holders that callers add as connections open and remove as they
 * close. toString shows the channel itself.
 */
package jeus.jms.server.mbean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.InstanceAlreadyExistsException;

import jeus.jms.server.comm.JMSServiceChannel;
import jeus.jms.server.mbean.stats.JMSConnectionStatsHolder;
import jeus.management.j2ee.J2EEResource;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;

/**
 * The MBean of a service channel. It reads the channel's settings from its configuration and is
 * the parent of the MBeans of the clients that connect through it.
 */
public class JMSServiceChannelMo extends J2EEResource implements JMSServiceChannelMoMBean {
	private final JMSServiceChannel channel;
	private final JmsServiceConfigType descriptor;
	/**
	 * Each add or remove copies the array, so a thread iterating the list keeps a fixed snapshot;
	 * remove drops only the first equal entry.
	 */
	private final List<JMSConnectionStatsHolder> connectionStats = new CopyOnWriteArrayList<JMSConnectionStatsHolder>();

	public static JMSServiceChannelMo createMBean(String name, JMSResource parent, JMSServiceChannel channel,
			JmsServiceConfigType descriptor) throws InstanceAlreadyExistsException {
		JMSServiceChannelMo mo = new JMSServiceChannelMo(parent, channel, descriptor);
		// If registration throws, the new object is never returned to the caller.
		mo.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return mo;
	}

	private JMSServiceChannelMo(JMSResource parent, JMSServiceChannel channel, JmsServiceConfigType descriptor) {
		super(parent.getObjectName());
		this.channel = channel;
		this.descriptor = descriptor;
	}

	protected String initPermissionName() {
		return "jeus.management.jms.channel." + myNameString;
	}

	public int getClientLimit() {
		return descriptor.getClientLimit();
	}

	public int getKeepAliveTime() {
		// Maps the client keep-alive timeout of the configuration.
		return descriptor.getClientKeepaliveTimeout();
	}

	public boolean isCheckSecurity() {
		return descriptor.isCheckSecurity();
	}

	public void addJMSConnectionStats(JMSConnectionStatsHolder stats) {
		connectionStats.add(stats);
	}

	public void removeJMSConnectionStats(JMSConnectionStatsHolder stats) {
		connectionStats.remove(stats);
	}

	@Override
	public String toString() {
		return channel.toString();
	}
}
