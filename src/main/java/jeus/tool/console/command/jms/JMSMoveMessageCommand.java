/*
 * Moves messages from a queue destination or a durable subscription to another destination, either
 * a given list of IDs or all messages, and reports how many moved. getOptions requires one source
 * (-dest or -durable), one selection (-id or -all) and -target, and adds cluster options only on
 * the admin server. run asks each server's MBean to move the messages and keeps the set of IDs
 * that failed. When clustered and some failed, it retries them through the same MBean, naming each
 * other server in turn. The walk starts at the position getServerIndex gives and stops once it
 * wraps back to the current server.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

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
import jeus.util.StringUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class JMSMoveMessageCommand extends JMSAbstractServerCommand {
	private static final String DEST_NAME = "dest";
	private static final String DURABLE_NAME = "durable";
	private static final String ID = "id";
	private static final String ALL = "all";
	private static final String TARGET_DEST = "target";

    public String getName() {
        return "move-jms-messages";
    }

    public String[] getAliases() {
        return new String[] { "mvmsg" };
    }
    
    public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.MoveMessage_17006;
	}
    
    public Options getOptions() {
    		// Cluster options are offered only when running on the admin server; elsewhere only
    		// the source, selection and target options exist.
    		Options options = isAdminServer() ? getClusterOptions() : new Options();

        OptionGroup src = new OptionGroup();

        Option opt = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.MoveMessage_17001));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        opt.setRequired(true);
        src.addOption(opt);
        opt = new Option(DURABLE_NAME, true, getMessage(JeusMessage_JMSCommands.MoveMessage_17002));
        
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Durable_8002));
        opt.setRequired(true);
        src.addOption(opt);        
        src.setRequired(true);
        options.addOptionGroup(src);

        OptionGroup message = new OptionGroup();
        opt = new Option(ID, true, getMessage(JeusMessage_JMSCommands.MoveMessage_17003));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.RemoveMessage_12006));
        opt.setRequired(true);
        message.addOption(opt);
        
        opt = new Option(ALL, false, getMessage(JeusMessage_JMSCommands.MoveMessage_17007));
        opt.setRequired(true);
        message.addOption(opt);        
        message.setRequired(true);
        options.addOptionGroup(message);

        opt = new Option(TARGET_DEST, true, getMessage(JeusMessage_JMSCommands.MoveMessage_17004));
        opt.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        opt.setRequired(true);
        options.addOption(opt);
		
		return options;
	}
    
    public String getSecurity() {
		return getName();
	}

    @SuppressWarnings("unchecked")
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
    	Result result = new Result();
    	Map<String, MBeanServerConnection> mBeanServerConnectionMap;

    	// The cluster is spanned only with -cluster, as getTargetName reads it.
    	boolean clustered = isClustered(cli);
    	String target = getTargetName(cli);
    	boolean isQueue = cli.hasOption(DEST_NAME);
    	String src;
    	if (isQueue) {
    		src = cli.getOptionValue(DEST_NAME);
    	} else {
    		src = cli.getOptionValue(DURABLE_NAME);
    	}
    	boolean all = cli.hasOption(ALL);
    	int messageCount = 0;
    	List<String> messageIDList = new ArrayList<String>();

    	// For -id, the value is turned into a list by StringUtil.toList, and an empty list is
    	// refused before any server is contacted.
    	if (!all) {
    		messageIDList.addAll(StringUtil.toList(cli.getOptionValue(ID)));
    		messageCount = messageIDList.size();
    		if (messageCount == 0) {
    			throw new CommandException(JeusMessage_JMSCommands.ExportMessage_18008);
    		}
    	}

    	String targetDest = cli.getOptionValue(TARGET_DEST);
    	// The set starts as every requested ID, so IDs that no server handles still count as
    	// failed; with -all it starts empty and collects the failures that moveAllMessages
    	// reports.
    	Set<String> failedMessages = new HashSet<String>(messageIDList);

    	try {
			mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
    	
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
	    				JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean)
						newProxyInstance(mBeanServerConnection, destNames[0],
						JMSQueueDestinationResourceMBean.class,
						JMSTopicDestinationResourceMBean.class);
	    				
	    				if (mbean.isQueue()) {
	    	    			JMSQueueDestinationResourceMBean qMbean = (JMSQueueDestinationResourceMBean)mbean;
	    	    			if (all) {
	    	    				// With -all, failures accumulate across servers; with IDs, the set
	    	    				// is replaced by what this server could not move, so only those
	    	    				// IDs are tried next.
	    	    				failedMessages.addAll(qMbean.moveAllMessages(targetDest));
	    	    			} else {
	    	    				failedMessages = new HashSet<String>(qMbean.moveMessages(failedMessages, server, targetDest));
	    	    			}
	
	    	    			// The retry walk begins at the server after this one, wraps to the
	    	    			// start at the end of the list, and stops on reaching this server
	    	    			// again or once every ID has moved. E.g. with servers [a, b, c]
	    	    			// starting from b, it tries c, then a, then stops at b.
	    	    			if (clustered && !failedMessages.isEmpty()) {
	    	    				List<String> serverList = new ArrayList<String>();
	    	    				serverList.addAll(mBeanServerConnectionMap.keySet());
	    	    				for (ListIterator<String> iterator = serverList.listIterator(getServerIndex(server, serverList)) ; !failedMessages.isEmpty() ; ) {
	    	    					if (iterator.hasNext()) {
	    	    						String targetServer = iterator.next();
	    	    						if (targetServer.equals(server)) {
	    	    							break;
	    	    						} else {
		    	    						failedMessages = new HashSet<String>(qMbean.moveMessages(failedMessages,targetServer  , targetDest));
	    	    						}
	    	    					} else {
	    	    						iterator = serverList.listIterator();
	    	    					}
	    	    				}
	    	    			}
	    	    			// messageIDList is empty only with -all, because an empty ID list was
	    	    			// refused earlier, so in that mode the loop ends after the first
	    	    			// server holding the destination.
	    	    			if (messageIDList.isEmpty()) {
	    	    				break;
	    	    			}
	    	    		}
	    				else {
	    					// A topic named by -dest stops the whole command with an error rather
	    					// than skipping this server.
	    					throw new CommandException(JeusMessage_JMSCommands.ViewMessage_15014);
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
	
	    				if (all) {
	    					failedMessages.addAll(durableMbean.moveAllMessages(targetDest));
	    				} else {
	    					failedMessages = new HashSet<String>(durableMbean.moveMessages(failedMessages, server, targetDest));
	    				}
	
	    				if (clustered && !failedMessages.isEmpty()) {
	    					List<String> serverList = new ArrayList<String>();
	    					serverList.addAll(mBeanServerConnectionMap.keySet());
	    					for (ListIterator<String> iterator = serverList.listIterator(getServerIndex(server, serverList)) ; !failedMessages.isEmpty() ;) {
	    						if (iterator.hasNext()) {
	    							String targetServer = iterator.next();
	    							if (targetServer.equals(server)) {
	    								break;
	    							} else {
	    								failedMessages = new HashSet<String>(durableMbean.moveMessages(failedMessages, targetServer, targetDest));
	    							}
	    						} else {
	    							iterator = serverList.listIterator();
	    						}
	    					}
	    				}
	
	    				if (messageIDList.isEmpty()) {
	    					break;
	    				}
	    			}
	    		}
	    	}
    	
	    	// There are three outcomes: nothing failed, everything failed, or a partial move. With
	    	// -all, messageCount stays 0, so the all-failed branch applies only to an ID list. In
	    	// the partial case for IDs, the moved count is the requested count minus the failed
	    	// count.
	    	int failedMessageCount = failedMessages.size();
	    	if (failedMessageCount == 0) {
	    		if (all) {
	    			result.setMessage(JeusMessage_JMSCommands.MoveMessage_17010, new Object[]{src, targetDest});
	    		} else {
	    			result.setMessage(JeusMessage_JMSCommands.MoveMessage_17005, new Object[]{messageCount, src, targetDest});
	    		}
	    	} else if (failedMessageCount == messageCount) {
	    		result.setMessage(JeusMessage_JMSCommands.MoveMessage_17009, new Object[]{src, targetDest});
	    	} else {
	    		if (all) {
	    			result.setMessage(JeusMessage_JMSCommands.MoveMessage_17011, new Object[]{src, targetDest, failedMessageCount});
	 			} else {
				result.setMessage(JeusMessage_JMSCommands.MoveMessage_17008,
							  new Object[]{src, targetDest, messageCount - failedMessageCount, failedMessageCount});
	    		}
	    	}

		} catch (JMSException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
		} catch (IOException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
		}

    	return result;
    }

	/**
	 * Returns the index just after server, wrapping to 0 when server is last; a server absent from
	 * the list gives indexOf -1 and therefore 0.
	 */
	private int getServerIndex(String server, List<String> serverList) {
		int startIndex = serverList.indexOf(server) + 1;
		if (startIndex >= serverList.size()) {
			startIndex = 0;
		}
		return startIndex;
	}
}
