/*
 * Parses the name given for a queue or topic into broker, destination, export name and options,
 * all in the constructor; the getters only hand back the parsed fields. For example
 * "b1:Q1?create&export=jms/Q1" gives broker b1, destination Q1, export jms/Q1 and a creation
 * command.
 */
package jeus.jms.client.util;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * The name given to Session.createQueue or createTopic:
 * <code>[broker:]destination[?create[&export=exportName][&multiple-receiver=true|false]]</code>.
 * A plain name only refers to a destination; with the <code>create</code> option the session asks
 * the broker to create it first, bound under the export name (the destination name by default).
 */
public class DestinationCreationArgument {
	/**
	 * Stays null when the name has no ':' before its options.
	 */
	private String brokerName;
	private final String destinationName;
	private String exportName;
	private boolean multipleReceiver;
	private boolean creationCommand;

	public DestinationCreationArgument(boolean queue, String name) throws JMSException {
		if (name == null || name.trim().length() == 0)
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3127, name, 3);

		// Only the first '?' splits, so any later '?' stays in the option text.
		int optionIndex = name.indexOf('?');
		String destination = optionIndex < 0 ? name : name.substring(0, optionIndex);
		// The broker prefix is looked for only before the options and ends at the first ':', so
		// "a:b:c" gives broker a and destination b:c.
		int brokerIndex = destination.indexOf(':');
		if (brokerIndex >= 0) {
			brokerName = destination.substring(0, brokerIndex);
			destination = destination.substring(brokerIndex + 1);
		}
		destinationName = destination;
		exportName = destination;

		if (optionIndex >= 0) {
			for (String option : name.substring(optionIndex + 1).split("&")) {
				int equalIndex = option.indexOf('=');
				String key = equalIndex < 0 ? option : option.substring(0, equalIndex);
				String value = equalIndex < 0 ? null : option.substring(equalIndex + 1);
				// An export key without a value matches no branch and is rejected, as is an empty
				// option such as the one between "&&"; multiple-receiver without a value parses as
				// false.
				if (key.equals("create"))
					creationCommand = true;
				else if (key.equals("export") && value != null)
					exportName = value;
				else if (key.equals("multiple-receiver"))
					multipleReceiver = Boolean.parseBoolean(value);
				else
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3130, option);
			}
		}
	}

	public boolean isCreationCommand() {
		return creationCommand;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public String getExportName() {
		return exportName;
	}

	public boolean getMultipleReceiver() {
		return multipleReceiver;
	}
}
