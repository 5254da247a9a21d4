/*
 * Wraps one configured connection factory as a management bean and builds the factory that clients
 * obtain. The constructor points the factory at the engine's first service channel with
 * round-robin server selection. The configured type string chooses the destination interface and
 * whether the factory is XA. The getters read either the configuration or the built factory's
 * entry context, so the reported policy and addresses reflect that context rather than the
 * configuration.
 */
package jeus.jms.server.mbean;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.client.facility.factory.JeusXAConnectionFactory;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.comm.ServerSelectionPolicyFactory;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.JMSConfig;
import jeus.management.j2ee.J2EEResource;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;

/**
 * The MBean of a configured connection factory. It makes the factory that clients look up: of
 * the configured type, connecting to the engine's service channel.
 */
public class JMSConnectionFactoryResource extends J2EEResource implements JMSConnectionFactoryResourceMBean {
	private final ConnectionFactoryType config;
	private final JeusConnectionFactory factory;

	public static JMSConnectionFactoryResource createMBean(ConnectionFactoryType config, JMSResource parent)
			throws InstanceAlreadyExistsException {
		JMSConnectionFactoryResource resource = new JMSConnectionFactoryResource(config, parent);
		resource.createMBean(config.getName(), J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	private JMSConnectionFactoryResource(ConnectionFactoryType config, JMSResource parent) {
		super(parent.getObjectName());
		this.config = config;
		List<JMSServiceChannelAddress> addresses = new ArrayList<JMSServiceChannelAddress>();
		// Only the first service channel's address is placed in the list, so the factory starts
		// with a single address.
		addresses.add(JMSEngine.getJMSServiceChannelManager().getFirstChannel().getServiceChannelAddress());
		JMSServerEntryContext context = new JMSServerEntryContext(config.getName(),
				ServerSelectionPolicyFactory.ROUND_ROBIN_POLICY, addresses);
		String type = getFactoryType();
		// the interface of the factory: 81 queue, 84 topic, 120 both
		int destinationType = type.endsWith("queue") ? 81 : type.endsWith("topic") ? 84 : 120;
		// Only the prefix decides XA: a type starting with xa yields an XA factory, and any other
		// type yields a plain one.
		factory = type.startsWith("xa") ? new JeusXAConnectionFactory(destinationType, config.getClientId(), context)
				: new JeusConnectionFactory(destinationType, config.getClientId(), context);
	}

	public ConnectionFactory getFactory() {
		return factory;
	}

	public String getFactoryName() {
		return config.getName();
	}

	public String getExportName() {
		// When no export name is set, the factory's own name is used instead.
		return config.isSetExportName() ? config.getExportName() : config.getName();
	}

	public String getFactoryType() {
		return config.getType().value();
	}

	public String getClientID() {
		return config.getClientId();
	}

	public int getMaxSessionThread() {
		Integer max = config.getMaxSessionThread();
		// An unset maximum is reported as 0.
		return max == null ? 0 : max.intValue();
	}

	public boolean isCluster() {
		// The cluster flag is engine-wide, so every factory reports the same value.
		return JMSConfig.isClusterEnabled();
	}

	public String getServerSelectionPolicyType() {
		return factory.getEntryContext().getServerSelectionPolicyType();
	}

	public JMSServiceChannelAddress[] getAddresses() {
		// Only the active addresses are listed, so the result can be shorter than the address list
		// set up at construction.
		return factory.getEntryContext().getActiveAddresses().toArray(new JMSServiceChannelAddress[0]);
	}
}
