/*
 * Registers a durable subscription, given by client ID, subscription name and topic, in the JMS
 * resource of one standalone server or one cluster in the configuration being edited, then saves
 * and activates it. run takes the configuration lock and resolves the target, creating its
 * JmsResource if absent. It then validates the name and topic, appends the subscription and saves
 * the target's jmsResource path. Finally it activates the change, and cancel runs in finally on
 * every path.
 */
package jeus.tool.console.command.jms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.jms.server.manager.SubscriptionUtil;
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
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSAddDurableCommand extends JMSAbstractServerCommand {
	private static final String CLIENTID = "clientid";
	private static final String NAME = "name";
	private static final String TOPIC = "topic";
	private static final String SHARED = "shared";

	@Override
	public Options getOptions() {
		Options opt = getClusterOptions();

		Option option = new Option(CLIENTID, true, getMessage(JeusMessage_JMSCommands.CreateDurable_20002));
		option.setArgName(getMessage(JeusMessage_JMSCommands.CreateDurable_20003));
		option.setRequired(true);
		opt.addOption(option);

		option = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.CreateDurable_20004));
		option.setArgName(getMessage(JeusMessage_JMSCommands.CreateDurable_20005));
		option.setRequired(true);
		opt.addOption(option);

		option = new Option(TOPIC, true, getMessage(JeusMessage_JMSCommands.CreateDurable_20006));
		option.setArgName(getMessage(JeusMessage_JMSCommands.CreateDurable_20007));
		option.setRequired(true);
		opt.addOption(option);

		option = new Option(SHARED, false, getMessage(JeusMessage_JMSCommands.CreateDurable_20008));
		option.setRequired(false);
		opt.addOption(option);

		return opt;
	}

	public String getName() {
		return "add-jms-durable-subscription";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.CreateDurable_20001;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	public Result run(CommandLine commandLine, ConsoleContext context) throws CommandException {
		Result result = new Result();

		final String clientID = commandLine.getOptionValue(CLIENTID);
		final String name = commandLine.getOptionValue(NAME);
		final String topicName = commandLine.getOptionValue(TOPIC);
		boolean shared = false;
		// shared is true only when the flag is present on the command line.
		if (commandLine.hasOption(SHARED)) {
			shared = true;
		}

		final boolean isCluster = isClustered(commandLine);
		final String target = getTargetName(commandLine, false);

		final ConfigurationManager configurationManager = ConfigurationManager.getInstance();

		List<String> targets;
		try {
			targets = new ArrayList<String>();
			configurationManager.tryLockExclusive(false);
			final DomainType domain = (DomainType) configurationManager.getEditingDomainType();

			// find target jms resource.
			List<DurableSubscriptionType> durType;
			if (!isCluster) {
				// A standalone target that is a member of any cluster is refused, and the error
				// names that cluster.
				if (domain.getClusters() != null && domain.getClusters().getCluster() != null) {
					for (ClusterType clusterType : domain.getClusters().getCluster()) {
						for (String serverName : clusterType.getServers().getServerName()) {
							if (target.equals(serverName)) {
								throw new CommandException(JeusMessage_JMSCommands.CreateDurable_20011, new Object[] { target, clusterType.getName() });
							}
						}
					}
				}
				final ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target, domain);
				if (serverType == null) {
					throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[] { target });
				}
				// A missing JmsResource is replaced by a new one holding an empty subscription
				// list before validationCheck runs.
				if (serverType.isSetJmsResource()) {
					durType = serverType.getJmsResource().getDurableSubscription();
				} else {
					final JmsResourceType jmsType = new JmsResourceType();
					durType = new ArrayList<DurableSubscriptionType>();
					jmsType.setDurableSubscription(durType);
					serverType.setJmsResource(jmsType);
				}

				validationCheck(name, topicName, serverType.getJmsResource());
			} else {
				final ClusterType clusterType =
						(ClusterType) Utils.read(domain, getClusterQuery(target));
				if (clusterType == null) {
					throw new CommandException(JeusMessage_JMSCommands.Common_23, new Object[] { target });
				}
				// The cluster branch mirrors the server branch: use the existing subscription
				// list, or attach a new resource with an empty one.
				if (clusterType.isSetJmsResource()) {
					durType = clusterType.getJmsResource().getDurableSubscription();
				} else {
					final JmsResourceType jmsType = new JmsResourceType();
					durType = new ArrayList<DurableSubscriptionType>();
					jmsType.setDurableSubscription(durType);
					clusterType.setJmsResource(jmsType);
				}

				validationCheck(name, topicName, clusterType.getJmsResource());
			}

			// The subscription is built from client ID, name, shared flag and topic, and
			// fillDefault sets its unset fields before it joins the list.
			final DurableSubscriptionType dur = SubscriptionUtil.createDurableSubscriptionType(clientID, name, shared, topicName);
			XMLUtils.fillDefault(dur);
			durType.add(dur);

			// Only the target's jmsResource path is passed to saveDomainType as changed.
			targets.add((isCluster ? getClusterQuery(target) : getServerQuery(target)) + ".jmsResource");
			configurationManager.saveDomainType(domain, targets);
			Map<ConfigurationType, ConfigurationChange> changeMap = configurationManager.activate();

			ConfigurationChange change = changeMap.get(ConfigurationType.DOMAIN_TYPE);
			result.setMessage(getMessageForResult(change));
			result.setPostMessage(JeusMessage_JMSCommands.CreateDurable_20010, new Object[] { isCluster ? "cluster" : "server", target });
		} finally {
			// There is no catch clause, so any failure in the try block propagates after cancel
			// has run; errors thrown by cancel itself are ignored.
			try {
				configurationManager.cancel();
			} catch (Exception ex) {
				// ignore
			}
		}

		return result;
	}

	/**
	 * Applies two rules within one resource: the subscription name must not already exist
	 * (CreateDurable_20012), and topicName must equal the name of some destination there
	 * (CreateDurable_20013). The topic test compares names only, so a destination of any type with
	 * that name satisfies it. A null resource skips both rules.
	 */
	private void validationCheck(String name, String topicName, JmsResourceType jmsResourceType) throws CommandException {
		boolean check = false;
		if (jmsResourceType != null) {
			for (DurableSubscriptionType eType : jmsResourceType.getDurableSubscription()) {
				if (name.equals(eType.getName())) {
					throw new CommandException(JeusMessage_JMSCommands.CreateDurable_20012, new Object[] { name });
				}
			}

			for (DestinationType eType : jmsResourceType.getDestination()) {
				if (topicName.equals(eType.getName())) {
					check = true;
				}
			}

			if (!check) {
				throw new CommandException(JeusMessage_JMSCommands.CreateDurable_20013, new Object[] { topicName });
			}
		}
	}

	public String[] getAliases() {
		return new String[] { "add-durable", "adddur", "createdur"};
	}
}
