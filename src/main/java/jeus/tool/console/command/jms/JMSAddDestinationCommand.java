/*
 * Adds a queue or topic destination to the JMS resource of one standalone server or one cluster in
 * the domain configuration being edited, then saves and activates that change. run checks the
 * options, takes the configuration lock and finds the target. It creates the target's JmsResource
 * if it is absent and rejects duplicates through validateExist. It then appends a destination
 * built by DestinationUtil, saves the changed jmsResource path and activates it. cancel runs in
 * finally on every path.
 */
package jeus.tool.console.command.jms;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.config.ConfigurationType;
import jeus.jms.server.manager.DestinationUtil;
import jeus.server.config.Utils;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.server.config.ConfigurationChange;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSAddDestinationCommand extends JMSAbstractServerCommand {
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String EXPORT = "export";

	@Override
	public Options getOptions() {
		Options opt = getClusterOptions();

		Option opttype = new Option(TYPE, true, getMessage(JeusMessage_JMSCommands.CreateDest_5001));
		opttype.setArgName(getMessage(JeusMessage_JMSCommands.CreateDest_5004));
		opttype.setRequired(true);
		opt.addOption(opttype);

		Option optname = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.CreateDest_5002));
		optname.setArgName(getMessage(JeusMessage_JMSCommands.CreateDest_5005));
		optname.setRequired(true);
		opt.addOption(optname);

		Option option = new Option(EXPORT, true, getMessage(JeusMessage_JMSCommands.CreateDest_5003));
		option.setArgName(getMessage(JeusMessage_JMSCommands.Common_17));
		opt.addOption(option);

		return opt;
	}

	@Override
	public String getName() {
		return "add-jms-destination";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.CreateDest_5008;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	public Result run(CommandLine commandLine, ConsoleContext context) throws CommandException {
		Result result = new Result();

		// destination type code: 'Q' (81) for queue, 'T' (84) for topic
		final byte m_cDesType;
		final String type = commandLine.getOptionValue(TYPE);
		// Matching ignores case, so QUEUE or Topic are accepted; any other value fails before the
		// configuration is touched.
		if (type.equalsIgnoreCase("queue")) {
			m_cDesType = 81;
		} else if (type.equalsIgnoreCase("topic")) {
			m_cDesType = 84;
		} else {
			throw new CommandException(JeusMessage_JMSCommands.CreateDest_5006);
		}

		final String name = commandLine.getOptionValue(NAME);
		String export = commandLine.getOptionValue(EXPORT);
		// Without -export the export name equals the destination name, e.g. -name Q1 gives export
		// Q1, so both checks below then test the same string.
		if (export == null) {
			export = name;
		}

		// Either the name or the resolved export name being reported by isSpecifiedDest aborts,
		// with that value in the message.
		if (DestinationUtil.isSpecifiedDest(name)) {
			throw new CommandException(JeusMessage_JMSCommands.CreateDest_5010, new Object[] { name });
		}

		if (DestinationUtil.isSpecifiedDest(export)) {
			throw new CommandException(JeusMessage_JMSCommands.CreateDest_5010, new Object[] { export });
		}

		final boolean isCluster = isClustered(commandLine);
		final String target = getTargetName(commandLine, false);

		final ConfigurationManager configurationManager = ConfigurationManager.getInstance();

		List<String> targets;
		try {
			targets = new ArrayList<String>();
			// The lock is requested before the editing domain is read, and every path after it
			// reaches cancel in finally.
			configurationManager.tryLockExclusive(false);
			final DomainType domain = (DomainType) configurationManager.getEditingDomainType();
			List<DestinationType> destType;
			if (!isCluster) {
				/*
				 * reject a server that belongs to a cluster
				 */
				if (domain.getClusters() != null && domain.getClusters().getCluster() != null) {
					// A server listed as a member of any cluster is refused as a standalone
					// target, and the error names that cluster.
					for (ClusterType clusterType : domain.getClusters().getCluster()) {
						for (String serverName : clusterType.getServers().getServerName()) {
							if (target.equals(serverName)) {
								throw new CommandException(JeusMessage_JMSCommands.CreateDest_5011, new Object[] { target, clusterType.getName() });
							}
						}
					}
				}

				// find the server and make sure it has a JmsResource
				final ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target, domain);
				if (serverType == null) {
					throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[] { target });
				}
				// When no JmsResource is set, a new one with an empty destination list is
				// attached, so the duplicate check and the add below have a resource to work on.
				if (serverType.isSetJmsResource()) {
					destType = serverType.getJmsResource().getDestination();
				} else {
					final JmsResourceType jmsType = new JmsResourceType();
					destType = new LinkedList<DestinationType>();
					jmsType.setDestination(destType);
					serverType.setJmsResource(jmsType);
				}

				validateExist(name, export, serverType.getJmsResource());
			} else {
				// A null result means no cluster matched the query built from the target name, and
				// the command aborts.
				final ClusterType clusterType =
						(ClusterType) Utils.read(domain, getClusterQuery(target));
				if (clusterType == null) {
					throw new CommandException(JeusMessage_JMSCommands.Common_23, new Object[] { target });
				}
				if (clusterType.isSetJmsResource()) {
					destType = clusterType.getJmsResource().getDestination();
				} else {
					final JmsResourceType jmsType = new JmsResourceType();
					destType = new LinkedList<DestinationType>();
					jmsType.setDestination(destType);
					clusterType.setJmsResource(jmsType);
				}

				validateExist(name, export, clusterType.getJmsResource());
			}

			// fillDefault completes the new element's unset fields before it is appended to the
			// target's destination list.
			final DestinationType newDest = DestinationUtil.createDestinationType(m_cDesType, name, export);
			XMLUtils.fillDefault(newDest);

			destType.add(newDest);

			// Only the target's jmsResource path is passed as changed, e.g. the server query
			// followed by .jmsResource for a standalone server.
			targets.add((isCluster ? getClusterQuery(target) : getServerQuery(target)) + ".jmsResource");
			configurationManager.saveDomainType(domain, targets);
			Map<ConfigurationType, ConfigurationChange> changeMap = configurationManager.activate();

			ConfigurationChange change = changeMap.get(ConfigurationType.DOMAIN_TYPE);
			result.setMessage(getMessageForResult(change));
			result.setPostMessage(JeusMessage_JMSCommands.CreateDest_5009, new Object[] { isCluster ? "cluster" : "server", target, name });
		} catch (JMSException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
		} finally {
			try {
				// Runs on success and failure alike; an exception here is swallowed so it cannot
				// replace the command's result or its own error.
				configurationManager.cancel();
			} catch (Exception ex) {
				// ignore
			}
		}

		return result;
	}

	/**
	 * Throws CreateDest_5007 at the first existing destination whose name equals the new name, or
	 * whose export name is set and equals the new export; e.g. existing A with export jms/A and
	 * new B with export jms/A fails on jms/A. A null resource passes.
	 */
	private void validateExist(String name, String export, final JmsResourceType jmsResourceType) throws CommandException {
		if (jmsResourceType != null) {
			for (DestinationType eType : jmsResourceType.getDestination()) {
				if (name.equals(eType.getName())) {
					throw new CommandException(JeusMessage_JMSCommands.CreateDest_5007, new Object[] { name });
				} else if (eType.isSetExportName()) {
					if (export.equals(eType.getExportName())) {
						throw new CommandException(JeusMessage_JMSCommands.CreateDest_5007, new Object[] { export });
					}
				}
			}
		}
	}

	public String[] getAliases() {
		return new String[] { "add-destination", "adddest", "createdest"};
	}
}
