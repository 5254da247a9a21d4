/*
 * Removes a named JMS connection factory from one server's configuration in the domain being
 * edited and activates the change. run takes an exclusive configuration lock, finds the server
 * with server templates included, and deletes the first factory whose name matches. It then saves
 * only that server's jmsEngine section and activates it. The activation result for the domain type
 * becomes the result message, a post message names the target, and cancel runs in finally on every
 * exit path.
 */
package jeus.tool.console.command.jms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSRemoveConnectionFactoryCommand extends JMSAbstractServerCommand {

	private static final String NAME = "name";

	@Override
	public Options getOptions() {
		Options options = getServerOptions();

		Option optName = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.DeleteConf_6001));
		optName.setArgName(getMessage(JeusMessage_JMSCommands.CreateConf_4007));
		optName.setRequired(true);
		options.addOption(optName);

		return options;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

    @Override
    public Result run(CommandLine cmdLine, ConsoleContext consoleContext) throws CommandException {
        Result result = new Result();
        // Target server name; it drives the lookup, the saved path and the post message.
        String target = getTargetName(cmdLine, false);
        String name = cmdLine.getOptionValue(NAME);
        List<String> partialArgs = new ArrayList<String>();

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        try {
            // The exclusive lock is taken before the editing domain is read; from here on, every
            // throw below still passes through the finally block's cancel.
            configManager.tryLockExclusive(false);
            DomainType editedDomainType = (DomainType) configManager.getEditingDomainType();

            ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target,
                    editedDomainType);
            // findServerTypeIncludingServerTemplate also matches server templates, so a template
            // name can be a target; null means neither a server nor a template exists, giving
            // message 21.
            if (serverType == null) {
                throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[] { target });
            }

            // A server without a JMS engine cannot hold the factory, so it reports the same
            // not-found message 3003 as a name that is absent.
            if (serverType.getJmsEngine() == null) {
                throw new CommandException(JeusMessage_JMSCommands.Conf_3003, new Object[] { name });
            }
			List<ConnectionFactoryType> connectionFactoryTypeList = serverType.getJmsEngine().getConnectionFactory();
            boolean deleted = false;
			// Iterator.remove deletes from the live list while walking it; break stops at the
			// first match, so if two factories share the name only the first is removed.
			Iterator<ConnectionFactoryType> iterator = connectionFactoryTypeList.iterator();
            while (iterator.hasNext()) {
                ConnectionFactoryType connectionFactoryType = iterator.next();
                if (connectionFactoryType.getName().equals(name)) {
                    iterator.remove();
                    deleted = true;
                    break;
                }
            }
            if (deleted == false) {
                throw new CommandException(JeusMessage_JMSCommands.Conf_3003, new Object[] { name });
            }

            // Limits the save to the server's jmsEngine subtree: the server query path followed by
            // ".jmsEngine".
            partialArgs.add(getServerQuery(target) + ".jmsEngine");
            configManager.saveDomainType(editedDomainType, partialArgs);

            Map<ConfigurationType, ConfigurationChange> changes = configManager.activate();
            // Only the DOMAIN_TYPE entry of the activation map is turned into the result message.
            ConfigurationChange change = changes.get(ConfigurationType.DOMAIN_TYPE);
            result.setMessage(getMessageForResult(change));
            result.setPostMessage(JeusMessage_JMSCommands.DeleteConf_6003, new Object[] { target });
        } finally {
            // cancel is not wrapped here, so an exception thrown by it would replace a
            // CommandException thrown in the try block.
            configManager.cancel();
        }

        return result;
    }

	@Override
	public String[] getAliases() {
		return new String[] { "remove-connection-factory", "deleteconf", "removeconf" };
	}

	@Override
	public String getName() {
		return "remove-jms-connection-factory";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.DeleteConf_6002;
	}
}
