/*
 * Lists the messages held in a JMS queue destination or a durable subscription, on one server or
 * across a cluster, as a table of message ID, type and creation time. getOptions requires exactly
 * one of -dest or -durable. It also offers a selector plus id, type, from and to filters, which
 * run folds into a single selector string joined with AND. run then queries each server's MBean
 * for the named resource and reads either every matching message or a page set by a 1-based offset
 * and a size, carried from one server to the next. parseDateStrToLong turns the from/to text into
 * epoch milliseconds for the timestamp filters.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.common.message.MessageInfo;
import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSDurableSubscriptionResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_Command;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class JMSMessageCommand extends JMSAbstractServerCommand {
	private static final String DEST_NAME = "dest";
	private static final String DURABLE_NAME = "durable";
	private static final String MESSAGE_SELECTOR = "selector";
	/**
	 * The short option name is the first character of the long name, so -s and -selector name the
	 * same option.
	 */
	private static final String MESSAGE_SELECTOR_SHORT = MESSAGE_SELECTOR.substring(0, 1);
	private static final String OFFSET = "offset";
	private static final String SIZE = "size";
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String FROM = "from";
	private static final String TO = "to";
	
    public String getName() {
        return "list-jms-messages";
    }

    public String[] getAliases() {
        return new String[] { "message", "msg" };
    }
    
    public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.Message_9008;
	}

    
    /**
     * Starts from the base class's cluster options and adds a required group in which -dest and
     * -durable exclude each other; every other option is optional and takes one argument.
     */
    public Options getOptions() {
		Options options = getClusterOptions();

        OptionGroup target = new OptionGroup();

        Option opt = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.Message_9001));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.CreateDest_5005));
        opt.setRequired(true);
        target.addOption(opt);
        opt = new Option(DURABLE_NAME, true, getMessage(JeusMessage_JMSCommands.Message_9010));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Durable_8002));
        opt.setRequired(true);
        target.addOption(opt);        
        // Because the group is required, the parser rejects a command line that gives neither
        // source.
        target.setRequired(true);

        options.addOptionGroup(target);

        // Optionals

        opt = new Option(MESSAGE_SELECTOR_SHORT, MESSAGE_SELECTOR, true, getMessage(JeusMessage_JMSCommands.Message_9002));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9003));
        options.addOption(opt);        

        opt = new Option(OFFSET, true, getMessage(JeusMessage_JMSCommands.Message_9012));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9014));
        options.addOption(opt);

        opt = new Option(SIZE, true, getMessage(JeusMessage_JMSCommands.Message_9013));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9015));
        options.addOption(opt);

        opt = new Option(ID, true, getMessage(JeusMessage_JMSCommands.Message_9019));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9020));
        options.addOption(opt);

        opt = new Option(TYPE, true, getMessage(JeusMessage_JMSCommands.Message_9021));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9022));
        options.addOption(opt);

        opt = new Option(FROM, true, getMessage(JeusMessage_JMSCommands.Message_9023));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9025));
        options.addOption(opt);

        opt = new Option(TO, true, getMessage(JeusMessage_JMSCommands.Message_9024));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Message_9025));
        options.addOption(opt);
		
		return options;
	}
    
    public String getSecurity() {
		return getName();
	}

    public Result run(CommandLine cli, ConsoleContext context) throws CommandException
    {
    	Result result = new Result();
    	LinkedList<TabularData> tables = new LinkedList<TabularData>();
    	Map<String, MBeanServerConnection> mBeanServerConnectionMap;

    	boolean clustered = isClustered(cli);
    	String target = getTargetName(cli);
    	// A missing -dest means -durable was given, since the required group guarantees one of the
    	// two.
    	boolean isQueue = cli.hasOption(DEST_NAME);
    	String src;
    	if (isQueue) {
    		src = cli.getOptionValue(DEST_NAME);
    	} else {
    		src = cli.getOptionValue(DURABLE_NAME);  
    	}
    	String selector = cli.getOptionValue(MESSAGE_SELECTOR);
    	boolean hasOffset = cli.hasOption(OFFSET);
    	boolean hasSize = cli.hasOption(SIZE);

    	// Offset and size are only accepted together; the error names the given option first and
    	// the missing one second, e.g. -size alone yields {size, offset}.
    	if (hasOffset != hasSize) {
    		if (hasSize) {
    			throw new CommandException(JeusMessage_Command._11, new Object[] {SIZE, OFFSET});
    		} else {
    			throw new CommandException(JeusMessage_Command._11, new Object[] {OFFSET, SIZE});
    		} 
    	}

        // These are the defaults when no paging is asked for; they reach the MBeans only in the
        // paged branch.
        int offset = 0;
        int size = -1;

    	if (hasOffset) {
    		try {
				offset = Integer.parseInt(cli.getOptionValue(OFFSET));
				// Offset is 1-based, so 0 or below is refused, while a size of 0 passes; a
				// CommandException thrown here is not caught by the NumberFormatException handler.
				if (offset < 1) {
					throw new CommandException(JeusMessage_Command._6, new Object[] {OFFSET});
				}
			} catch (NumberFormatException e) {
				throw new CommandException(JeusMessage_Command._5, new Object[] {OFFSET});
			}

			try {
				size = Integer.parseInt(cli.getOptionValue(SIZE));
				if (size < 0) {
					throw new CommandException(JeusMessage_Command._6, new Object[] {SIZE});
				}
			} catch (NumberFormatException e) {
				throw new CommandException(JeusMessage_Command._5, new Object[] {SIZE});
			}
    	}

    	// Each filter is ANDed onto any selector already built, in the order id, type, from, to;
    	// e.g. -selector "priority > 4" -id ID:7 gives priority > 4 AND JMSMessageID LIKE 'ID:7'.
    	if (cli.hasOption(ID)) {
    		if (selector == null) {
    			selector = "JMSMessageID LIKE \'" + cli.getOptionValue(ID) + "\'";
    		}
    		else {
    			selector += " AND " + "JMSMessageID LIKE \'" + cli.getOptionValue(ID) + "\'";
    		}
    	}

    	if (cli.hasOption(TYPE)) {
    		if (selector == null) {
    			selector = "JMS_JEUS_MESSAGE_TYPE = \'" + cli.getOptionValue(TYPE) + "\'";
    		}
    		else {
    			selector += " AND " + "JMS_JEUS_MESSAGE_TYPE = \'" + cli.getOptionValue(TYPE) +"\'" ;
    		}
    	}

    	// Both time bounds are strict comparisons, so a message stamped exactly at the -from or
    	// -to instant is excluded.
    	if (cli.hasOption(FROM)) {
    		long fromTime = parseDateStrToLong(cli.getOptionValue(FROM));
    		if (selector == null) {
    			selector = "JMSTimestamp > " + fromTime;
    		}
    		else {
    			selector += " AND " + "JMSTimestamp > " + fromTime;
    		}
    	}

    	if (cli.hasOption(TO)) {
    		long toTime = parseDateStrToLong(cli.getOptionValue(TO));
    		if (selector == null) {
    			selector = "JMSTimestamp < " + toTime;
    		}
    		else {
    			selector += " AND " + "JMSTimestamp < " + toTime;
    		}
    	}

    	try {
			mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
			TabularData table = new TabularData();
			int selectedMessagesCount = 0;
			// This paging state is shared across servers: offsetInServer is the 1-based start on
			// the current server, and remainToGet is the number of rows still wanted.
			int offsetInServer = offset;
			int remainToGet = size;

			table.setDisplayNames(new int[]{
					JeusMessage_JMSCommands.Message_9004,
					JeusMessage_JMSCommands.Message_9005,
					JeusMessage_JMSCommands.Message_9006 });
	    	
	    	// Counts the servers that lack the resource; the command fails only when the count
	    	// reaches the number of servers, that is, when none of them has it.
	    	int targetNotFoundCount = 0;
	    	if (isQueue) {
	    		for (String server : mBeanServerConnectionMap.keySet()) {
	    			MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
	    			ObjectName[] destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, 
							"JMSDestinationResource", src, null, null);
	    			if (destNames.length < 1) {
	    				++targetNotFoundCount;
	    				if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
	    					throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{src});
	    				}
	    			}
	    			else {
	    				// The proxy is requested with both the queue and the topic MBean
	    				// interfaces, and isQueue then tells which cast applies.
	    				JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean)
						newProxyInstance(mBeanServerConnection, destNames[0],
						JMSQueueDestinationResourceMBean.class,
						JMSTopicDestinationResourceMBean.class);
	    				
	    				if (mbean.isQueue()) {
	    					JMSQueueDestinationResourceMBean qMbean = (JMSQueueDestinationResourceMBean) mbean;
	    					List<MessageInfo> messageInfos;
    						if (hasOffset) {
        						// The MBean takes a 0-based start, hence offsetInServer - 1. If
        						// this server returns fewer rows than wanted, the rest is asked of
        						// the next server from its first message. E.g. with offset 3 and
        						// size 5, two rows here means the next server is asked for 3 rows
        						// from index 0.
        						messageInfos = qMbean.getMessageInfo(selector, offsetInServer - 1, remainToGet);
        						if (messageInfos.size() < remainToGet) {
        							offsetInServer = 1;
        							remainToGet -= messageInfos.size();
        						} else {
        							remainToGet = 0;
        						}
        						// The footer total is the sum of each server's count of messages
        						// matching the selector.
        						selectedMessagesCount += qMbean.getRemainingMessages(selector);
    						} else {
            					// Without paging, every message matching the selector is read from
            					// this server.
            					messageInfos = qMbean.getMessageInfo(selector);
    						}
	    					for(MessageInfo info : messageInfos){
			    				table.addRow(new Object[]{info.messageID, info.getMessageType(), new Date(info.createdTime).toString()});
	    					}
	    				}
	    				else {
	    					// A topic named by -dest sets the no-messages result instead of adding
	    					// rows; the loop still goes on to the next server.
	    					result.setMessage(JeusMessage_JMSCommands.Message_9009, new Object[]{src});
	    				}
	    			}
	    		}
	    	} else {
	    		// Same flow as the queue branch, but on a durable subscription proxy and with no
	    		// queue/topic check.
	    		for (String server : mBeanServerConnectionMap.keySet()) {
	    			MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
	    			ObjectName[] objectNames = 
	    				JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDurableSubscriptionResource", src, null, null);
	    			if (objectNames.length < 1) {
	    				++targetNotFoundCount;
	    				if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
	    					throw new CommandException(JeusMessage_JMSCommands.RemoveMessage_12008, new Object[]{src});
	    				}
	    			}
	    			else {    			
	    				JMSDurableSubscriptionResourceMBean durableMbean = 
	    					ClientSideJMXUtility.getProxy(mBeanServerConnection, objectNames[0], JMSDurableSubscriptionResourceMBean.class, false);

	    				List<MessageInfo> messageInfos;
    					if (hasOffset) {
    						messageInfos = durableMbean.getMessageInfo(selector, offsetInServer - 1, remainToGet);
    						if (messageInfos.size() < remainToGet) {
    							offsetInServer = 1;
    							remainToGet -= messageInfos.size();
    						} else {
    							remainToGet = 0;
    						}
    						selectedMessagesCount += durableMbean.getRemainingMessages(selector);
    					} else {
    						messageInfos = durableMbean.getMessageInfo(selector);
    					}
    					for(MessageInfo info : messageInfos){
    						table.addRow(new Object[]{info.messageID, info.getMessageType(), new Date(info.createdTime).toString()});
    					}
	    			}
	    		}
	    	}
	    	
	    	// An empty table yields only a text result, which names the selector when one was
	    	// built.
	    	if(table.getRows().isEmpty()){
	    		if(selector == null){
	    			result.setMessage(JeusMessage_JMSCommands.Message_9009, new Object[]{src});
	    		}else{
	    			result.setMessage(JeusMessage_JMSCommands.Message_9018, new Object[]{selector, src});
	    		}
	    	}else{
	    		tables.add(table);

		    	if (tables.size() > 0) {
		    		if (selector == null) {
		    			tables.iterator().next().setTitle(JeusMessage_JMSCommands.Message_9007,
								  new Object[]{src});
		    		} else {
		    			tables.iterator().next().setTitle(JeusMessage_JMSCommands.Message_9017,
						  							  new Object[]{src, selector});
		    		}
		    	}
	
		    	// The footer shows the displayed range and the total; e.g. offset 3 with 5 rows
		    	// and 40 matches gives 3, 7 and 40.
		    	if (hasOffset) {
		    		((TabularData)tables.toArray()[tables.toArray().length - 1]).setFooter(getMessage(JeusMessage_JMSCommands.Message_9011,
						  										new Object[] { offset, offset + table.getRows().size() - 1, selectedMessagesCount }));
		    	}
	
	    		result.setData(tables);
	    	}
		} catch (JMSException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
		} catch (IOException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
		} 

    	return result;
    }

    /**
     * Accepts exactly six colon-separated numeric fields in the order year, month, day, hour,
     * minute, second, and returns epoch milliseconds read through a GregorianCalendar in the JVM's
     * default time zone.
     */
    private long parseDateStrToLong(String dateStr) throws CommandException {
		String[] splitedDate = dateStr.split(":");
		if (splitedDate.length != 6) {
			throw new CommandException(JeusMessage_JMSCommands.Message_9026);
		}
		int year;
		int month;
		int date;
		int hour;
		int minute;
		int second;
		Calendar toAsCalendar = new GregorianCalendar();
		
		try {
			year = Integer.parseInt(splitedDate[0]);
			
			// Calendar months are 0-based, so an input of 1..12 is shifted to 0..11 before the
			// range check.
			month = Integer.parseInt(splitedDate[1]) - 1;
			if (month < 0 || month > 11) {
				throw new CommandException(JeusMessage_JMSCommands.Message_9027, new Object[] { "MM", 1, 12 });	
			}
			
			date = Integer.parseInt(splitedDate[2]);
			// Day is only checked against 1..31; a day past the month's end is not rejected here,
			// and the default lenient calendar rolls it into the following month.
			if (date < 1 || date > 31) {
				throw new CommandException(JeusMessage_JMSCommands.Message_9027, new Object[] { "DD", 1, 31 });	
			}
			
			hour = Integer.parseInt(splitedDate[3]);
			if (hour < 0 || hour > 23) {
				throw new CommandException(JeusMessage_JMSCommands.Message_9027, new Object[] { "hh", 0, 23 });	
			} 
			
			minute = Integer.parseInt(splitedDate[4]);
			if (minute < 0 || minute > 59) {
				throw new CommandException(JeusMessage_JMSCommands.Message_9027, new Object[] { "mm", 0, 59 });	
			}
			
			second = Integer.parseInt(splitedDate[5]);
			if (second < 0 || second > 59) {
				throw new CommandException(JeusMessage_JMSCommands.Message_9027, new Object[] { "sws", 0, 59 });	
			}
			
			toAsCalendar.set(year, month, date, hour, minute, second);
		} catch (NumberFormatException e) {
			throw new CommandException(JeusMessage_JMSCommands.Message_9028);
		}

		return toAsCalendar.getTimeInMillis();
	}
}
