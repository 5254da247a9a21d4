/*
 * Adds a JMS connection factory to a server in the domain configuration being edited. run resolves
 * the server without requiring it to be alive, takes the exclusive edit lock, and rejects a
 * duplicate name or export name. It then appends a factory built by ConnectionFactoryUtil, saves,
 * and activates, and it cancels in finally on every exit path. Type and name are required, the
 * export name defaults to the name, and the client id is optional.
 */
package jeus.tool.console.command.jms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.config.ConfigurationType;
import jeus.jms.server.config.ConnectionFactoryUtil;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JmsServerType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSAddConnectionFactoryCommand extends JMSAbstractServerCommand {
    /**
     * Option keys, also used to read the values back in run.
     */
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String EXPORT = "export";
    private static final String CLIENT_ID = "clientid";

    public Options getOptions() {
        // Starts from the inherited server options, so -server is available only on the admin
        // server.
        Options options = getServerOptions();

        Option type = new Option(TYPE, true, getMessage(JeusMessage_JMSCommands.CreateConf_4001));
        type.setArgName(getMessage(JeusMessage_JMSCommands.CreateConf_4006));
        type.setRequired(true);
        options.addOption(type);

        Option name = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.CreateConf_4002));
        name.setArgName(getMessage(JeusMessage_JMSCommands.CreateConf_4007));
        name.setRequired(true);
        options.addOption(name);

        Option exportName = new Option(EXPORT, true, getMessage(JeusMessage_JMSCommands.CreateConf_4003));
        exportName.setArgName(getMessage(JeusMessage_JMSCommands.Common_17));
        options.addOption(exportName);

        Option clientId = new Option(CLIENT_ID, true, getMessage(JeusMessage_JMSCommands.CreateConf_4005));
        clientId.setArgName(getMessage(JeusMessage_JMSCommands.CreateConf_4009));
        options.addOption(clientId);

        return options;
    }

    public String getSecurity() {
        // The security name is the command name itself.
        return getName();
    }

    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        Result result = new Result();

        // Liveness is not required, because only configuration is edited here.
        String server = getTargetName(cli, false);
        String type = cli.getOptionValue(TYPE);
        String name = cli.getOptionValue(NAME);
        String exportName = cli.getOptionValue(EXPORT);
        // For example, "-name cf1" with no -export gives export name cf1, which is then checked
        // against existing export names.
        if (exportName == null) {
            exportName = name;
        }

        ConfigurationManager manager = ConfigurationManager.getInstance();
        try {
            List<String> changeList = new ArrayList<String>();
            manager.tryLockExclusive(false);

            // Changes are made to the editing copy of the domain and take effect only through save
            // and activate.
            DomainType domainType = (DomainType) manager.getEditingDomainType();

            // Server templates are searched as well, so the factory can land in a template-derived
            // server definition.
            ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(server, domainType);
            if (serverType == null) {
                throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[]{server});
            }

            // This runs before the engine null check; validateExist tolerates a missing engine,
            // which is then reported with the same message as an unknown server.
            validateExist(serverType, name, exportName);

            if (serverType.getJmsEngine() == null) {
                throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[]{server});
            }
            List<ConnectionFactoryType> factories = serverType.getJmsEngine().getConnectionFactory();

            ConnectionFactoryType factoryType;
            try {
                factoryType = ConnectionFactoryUtil.createFactoryType(
                        type, name, exportName, cli.getOptionValue(CLIENT_ID));
            } catch (IllegalArgumentException e) {
                throw new CommandException(JeusMessage_JMSCommands.Common_22, new Object[]{type});
            }
            factories.add(factoryType);
            // Tells the save which part of the server configuration changed.
            changeList.add(getServerQuery(server) + ".jmsEngine");

            manager.saveDomainType(domainType, changeList);
            Map<ConfigurationType, ConfigurationChange> configurationChangeMap = manager.activate();
            // The result message comes only from the domain-type entry of the activation result.
            ConfigurationChange configurationChange = configurationChangeMap.get(ConfigurationType.DOMAIN_TYPE);
            result.setMessage(this.getMessageForResult(configurationChange));
            result.setPostMessage(JeusMessage_JMSCommands.CreateConf_4013, new Object[]{server, name});
        } catch (JMSException e) {
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        } finally {
            // cancel runs on success and failure alike, after activation when that succeeded.
            manager.cancel();
        }

        return result;
    }

    private void validateExist(ServerType serverType, String name, String exportName) throws CommandException {
        JmsServerType jmsEngine = serverType.getJmsEngine();
        if (jmsEngine != null) {
            // Names are compared against every factory. Export names are compared only against
            // factories that set one. For example, an existing factory cf1 with no export name
            // does not block "-name cf2 -export cf1".
            for (ConnectionFactoryType connectionFactoryType : jmsEngine.getConnectionFactory()){
                if (name.equals(connectionFactoryType.getName())) {
                    throw new CommandException(JeusMessage_JMSCommands.CreateConf_4011, new Object[]{name});
                }
                if (connectionFactoryType.isSetExportName()) {
                    if (exportName.equals(connectionFactoryType.getExportName())) {
                        throw new CommandException(JeusMessage_JMSCommands.CreateConf_4011, new Object[]{exportName});
                    }
                }
            }
        }
    }

    public String[] getAliases() {
        // Alternate names the console accepts for this command.
        return new String[]{"add-connection-factory", "addconf", "createconf"};
    }

    public String getName() {
        return "add-jms-connection-factory";
    }

    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.CreateConf_4012;
    }
}
