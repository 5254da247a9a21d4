/*
 * Finds one message by ID in either a queue destination or a durable subscription on one or more
 * servers reached over JMX, and returns its header fields, body and properties as console tables.
 * getOptions declares mutually exclusive -dest and -durable targets plus a required -id on top of
 * the cluster options. run reads those options, walks the server connection map, asks each
 * server's matching MBean for a MessageView and stops at the first non-null one. makeResultTable
 * then turns that view into a header table and, when properties exist, a second property table.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.common.message.MessageProperty;
import jeus.jms.common.message.MessageView;
import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSDurableSubscriptionResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.util.logging.message.ErrorMsgManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * 
 * The 'view-jms-message' command provides the function that returns the message contained in the specified queue destination or durable subscription of JEUS JMS server to the console user.
 * This command displays the message in the tabular format.
 * 
 */
public class JMSViewMessageCommand extends JMSAbstractServerCommand {
	/**
	 * Command-line option names; run reads the same constants back, so renaming one changes both
	 * the declared option and the lookup.
	 */
	private static final String DEST_NAME = "dest";
	private static final String DURABLE_NAME = "durable";
	private static final String ID = "id";

	/**
	 * Row keys for the header table, one per field that makeResultTable writes, in display order.
	 */
	private static final String TABLE_KEY_ID = "message-id";
	private static final String TABLE_KEY_DEST = "destination";
	private static final String TABLE_KEY_DELIVERY_MODE = "delivery-mode";
	private static final String TABLE_KEY_TYPE = "type";
	private static final String TABLE_KEY_CORRELATION_ID = "correlation-id";
	private static final String TABLE_KEY_CREATION_TIME = "creation-time";
	private static final String TABLE_KEY_EXPIRATION_TIME = "expiration-time";
	private static final String TABLE_KEY_TIME_TO_LIVE = "time-to-live";
	private static final String TABLE_KEY_PRIORITY = "priority";
	private static final String TABLE_KEY_REDELIVERED = "redelivered";
	private static final String TABLE_KEY_DELIVERY_TIME = "delivery-time";
	private static final String TABLE_KEY_REDELIVERY_LIMIT = "redelivery-limit";
	private static final String TABLE_KEY_REPLY_TO = "reply-to";
	private static final String TABLE_KEY_MESSAGE_BODY = "message-body";

	/**
	 * Builds on the cluster options; the required OptionGroup means exactly one of -dest or
	 * -durable must be given, while -id is always required.
	 */
	public Options getOptions() {
		Options options = getClusterOptions();
		
		OptionGroup target = new OptionGroup();
		
		Option dest = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.ViewMessage_15001));
		dest.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
		dest.setRequired(true);
		target.addOption(dest);
		
		Option durable = new Option(DURABLE_NAME, true, getMessage(JeusMessage_JMSCommands.ViewMessage_15002));
		durable.setArgName(getMessage(JeusMessage_JMSCommands.Durable_8002));
		durable.setRequired(true);
		target.addOption(durable);
		
		target.setRequired(true);
		options.addOptionGroup(target);

		Option id = new Option(ID, true, getMessage(JeusMessage_JMSCommands.ViewMessage_15003));
		id.setArgName(getMessage(JeusMessage_JMSCommands.RemoveMessage_12006));
		id.setRequired(true);
		options.addOption(id);
		
		return options;
	}

	@Override
	public String getSecurity() {
		// The security identifier is the command name itself, so it moves with any change to
		// getName.
		return getName();
	}

	@Override
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		Result result = new Result();
		LinkedList<TabularData> tables = new LinkedList<TabularData>();
		
		boolean clustered = isClustered(cli);
		String target = getTargetName(cli);
		// Only one of dest or durable is filled, depending on which option was given; the other
		// stays an empty string and is never queried.
		String dest = "";
		String durable = "";
		// Because the option group is required, a command line without -dest must carry -durable,
		// so the else branch always has a value.
		boolean isQueue = cli.hasOption(DEST_NAME);
		if (isQueue) {
			dest = cli.getOptionValue(DEST_NAME);
		} else {
			durable = cli.getOptionValue(DURABLE_NAME);
		}
		String messageID = cli.getOptionValue(ID);
		
		try {
			Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
			
			MessageView view = null;
			//target not found count for destination or durable subscription mbean
			int targetNotFoundCount = 0;
			for (String server : mBeanServerConnectionMap.keySet()) {
				MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
				if (isQueue) {
					// Looks up the destination MBean by type and name on this server; only the
					// first match is used.
					ObjectName[] destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDestinationResource", dest, null, null);
					
					//Does not have destination info of target server
					if (destNames.length < 1) {
						targetNotFoundCount++;
						//Target not found for all target servers
						if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
							throw new CommandException(JeusMessage_JMSCommands.Dest_1019, dest);
						} else {
							continue;
						}
					}
					
					// The proxy is built against both queue and topic interfaces, so isQueue can
					// be checked before the cast below.
					JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean)newProxyInstance(mBeanServerConnection, destNames[0], 
							JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);
			
					// A topic found under this name aborts the whole command at once rather than
					// moving on to the next server.
					if (!mbean.isQueue()) {
						throw new CommandException(JeusMessage_JMSCommands.ViewMessage_15014);
					}
								
					JMSQueueDestinationResourceMBean qMbean = (JMSQueueDestinationResourceMBean)mbean;
					// A null view means this queue exists but does not hold the message, so the
					// next server is tried without touching the not-found count.
					view = qMbean.getMessageView(messageID);
					
					//view is null when the message is not in this queue.
					if (view == null)
						continue;
				} else {
					// Same lookup pattern as the queue branch, but against durable subscription
					// MBeans by subscription name.
					ObjectName[] objectNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDurableSubscriptionResource", durable, null, null);
					
					//Does not have durable subscription info of target server
					if (objectNames.length < 1) {
						targetNotFoundCount++;
						//Target not found for all target servers
						if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
							throw new CommandException(JeusMessage_JMSCommands.Dest_1019, durable);
						} else {
							continue;
						}
					}
					
					JMSDurableSubscriptionResourceMBean durableMbean = ClientSideJMXUtility.getProxy(mBeanServerConnection, 
							objectNames[0], JMSDurableSubscriptionResourceMBean.class, false);
					// As in the queue branch, null means this subscription does not hold the
					// message.
					view = durableMbean.getMessageView(messageID);

					//view is null when the message is not in this durable subscription.
					if (view == null)
						continue;
				}
				
				//Message view is not null, so the first non null view is the desired result
				break;
			}

			// A null view here means every server that had the target lacked the message, which is
			// reported as a message instead of an error; the empty table list is still attached.
			if (view != null) {
				makeResultTable(tables, messageID, view);
			} else {
				result.setMessage(JeusMessage_JMSCommands.ViewMessage_15013, messageID);
			}
			
			result.setData(tables);
						
		} catch(IOException | JMSException e) {
			// IOException comes from the JMX connection and JMSException from the view calls; both
			// are rethrown as one generic console error that keeps the cause.
			throw new CommandException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMSCommands.Common_27), e);
		}
		
		return result;
	}
	
	/**
	 * Appends a two-column name/value table for the message headers and body, then a property
	 * table only if the message has properties.
	 */
	private void makeResultTable(LinkedList<TabularData> tables, String messageID, MessageView view) {
		TabularData table = new TabularData();
		table.setDisplayNames(new int[]{JeusMessage_JMSCommands.Common_1, JeusMessage_JMSCommands.Common_2});
		table.setTitle(JeusMessage_JMSCommands.ViewMessage_15004, messageID);
		
		table.addRowWithKey(TABLE_KEY_ID, getMessage(JeusMessage_JMSCommands.Message_9004), messageID);
		table.addRowWithKey(TABLE_KEY_DEST, getMessage(JeusMessage_JMSCommands.ViewMessage_15016), view.getDestination());
		table.addRowWithKey(TABLE_KEY_DELIVERY_MODE, getMessage(JeusMessage_JMSCommands.ViewMessage_15007), view.getDeliveryMode());
		table.addRowWithKey(TABLE_KEY_TYPE, getMessage(JeusMessage_JMSCommands.Message_9005), view.getType());
		table.addRowWithKey(TABLE_KEY_CORRELATION_ID, getMessage(JeusMessage_JMSCommands.ViewMessage_15008), view.getCorrelationID());
		// Times come back as epoch milliseconds and are rendered with Date.toString, which uses
		// the console JVM's default time zone.
		table.addRowWithKey(TABLE_KEY_CREATION_TIME, getMessage(JeusMessage_JMSCommands.Message_9006), new Date(view.getCreatedTime()).toString());
		table.addRowWithKey(TABLE_KEY_EXPIRATION_TIME, getMessage(JeusMessage_JMSCommands.Dest_1008),
				view.getExpirationTime() == 0 ? "-" : new Date(view.getExpirationTime()).toString());
		table.addRowWithKey(TABLE_KEY_TIME_TO_LIVE, getMessage(JeusMessage_JMSCommands.Message_9029), view.getTimeToLive());
		table.addRowWithKey(TABLE_KEY_PRIORITY, getMessage(JeusMessage_JMSCommands.ViewMessage_15005), view.getPriority());
		table.addRowWithKey(TABLE_KEY_REDELIVERED, getMessage(JeusMessage_JMSCommands.ViewMessage_15009), view.isDelivered());
		// The delivery-time row is filled from the view's timestamp, not from a separate delivery
		// field.
		table.addRowWithKey(TABLE_KEY_DELIVERY_TIME, getMessage(JeusMessage_JMSCommands.ViewMessage_15006), new Date(view.getTimestamp()).toString());
		table.addRowWithKey(TABLE_KEY_REDELIVERY_LIMIT, getMessage(JeusMessage_JMSCommands.ViewMessage_15010), view.getRedeliveryLimit());
		table.addRowWithKey(TABLE_KEY_REPLY_TO, getMessage(JeusMessage_JMSCommands.ViewMessage_15017), view.getReplyTo());
		table.addRowWithKey(TABLE_KEY_MESSAGE_BODY, getMessage(JeusMessage_JMSCommands.ViewMessage_15011), view.getMessageBody());
		
		tables.add(table);
		
		MessageProperty properties = view.getProperties();
		// The property table is skipped for both a null and an empty property set, so a message
		// without properties yields exactly one table.
		if (properties != null && properties.size() != 0) {
			TabularData propertyTable = new TabularData();
			propertyTable.setTitle(JeusMessage_JMSCommands.ViewMessage_15012);
			propertyTable.setDisplayNames(new int[]{JeusMessage_JMSCommands.Common_3, JeusMessage_JMSCommands.Common_5, JeusMessage_JMSCommands.Common_2});
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				Object value = property.getValue();
				// The wrapper classes tested here are distinct, so the order of checks does not
				// matter; a null value or any other type falls through to the last label.
				String type;
				if (value instanceof String) {
					type = "STRING";
				} else if (value instanceof Byte) {
					type = "BYTE";
				} else if (value instanceof Double) {
					type = "DOUBLE";
				} else if (value instanceof Float) {
					type = "FLOAT";
				} else if (value instanceof Integer) {
					type = "INTEGER";
				} else if (value instanceof Long) {
					type = "LONG";
				} else if (value instanceof Short) {
					type = "SHORT";
				} else if (value instanceof Boolean) {
					type = "BOOLEAN";
				} else {
					type = "INVAILD_TYPE";
				}
				
				// Each row holds the property name, its type label and the raw value object.
				propertyTable.addRow(property.getKey(), type, value);
			}
			
			tables.add(propertyTable);
		}
	}
	
	@Override
	public String[] getAliases() {
		// Short alias accepted by the console in place of the full command name.
		return new String[] {"viewmsg"};
	}

	@Override
	public String getName() {
		return "view-jms-message";
	}

	@Override
	public int getDescriptionMsgNumber() {
		// Message number of the command's help description, resolved by the console's message
		// catalog.
		return JeusMessage_JMSCommands.ViewMessage_15015;
	}
}
