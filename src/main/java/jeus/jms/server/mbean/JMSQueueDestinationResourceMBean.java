/*
 * Declares the queue-only JMX operations on top of the destination contract: counting and browsing
 * waiting messages by selector, viewing one message, and removing, moving and exporting by ID or
 * all at once. It adds no registration constants, so a queue registers with the type names and
 * ancestor keys it inherits.
 */
package jeus.jms.server.mbean;

import java.util.Collection;
import java.util.List;

import javax.jms.JMSException;
import javax.management.Description;

import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.util.JMSMessageExporter;

@Description("A queue of the JMS engine.")
public interface JMSQueueDestinationResourceMBean extends JMSDestinationResourceMBean {
	@Description("The number of messages waiting in the queue")
	public int getRemainingMessages();

	@Description("The number of messages waiting in the queue that the selector selects")
	public int getRemainingMessages(@Description("selector") String selector) throws JMSException;

	@Description("The messages waiting in the queue that the selector selects")
	public List<MessageInfo> getMessageInfo(@Description("selector") String selector) throws JMSException;

	/**
	 * The implementation passes the selector, start index and count to the queue manager
	 * unchanged, so the queue manager decides what an out-of-range index or count yields.
	 */
	@Description("A page of the messages waiting in the queue that the selector selects")
	public List<MessageInfo> getMessageInfo(@Description("selector") String selector,
	                                        @Description("index of the first message") int startIndex,
	                                        @Description("number of messages") int count) throws JMSException;

	@Description("The message of the ID")
	public MessageView getMessageView(@Description("message ID") String messageID) throws JMSException;

	@Description("Removes the messages of the IDs; returns how many")
	public int removeMessages(@Description("message IDs") List<String> messageIDs) throws JMSException;

	@Description("Removes every message waiting in the queue; returns how many")
	public int removeAllMessages() throws JMSException;

	/**
	 * A null target server, or one equal to the server in this MBean's own name, means a local
	 * move; any other target sends the messages through the cluster.
	 */
	@Description("Moves the messages of the IDs to the target destination; returns the IDs not moved")
	public Collection<String> moveMessages(@Description("message IDs") Collection<String> messageIDs,
	                                       @Description("target server") String targetServer,
	                                       @Description("target destination") String targetDestination) throws JMSException;

	@Description("Moves every message to the target destination; returns the IDs not moved")
	public Collection<String> moveAllMessages(@Description("target destination") String targetDestination) throws JMSException;

	/**
	 * Each call returns a new JEUSJMSMessageJAXBExporter holding the exported messages.
	 */
	@Description("Exports the messages of the IDs")
	public JMSMessageExporter exportMessages(@Description("message IDs") List<String> messageIDs) throws JMSException;

	@Description("Exports every message waiting in the queue")
	public JMSMessageExporter exportAllMessages() throws JMSException;
}
