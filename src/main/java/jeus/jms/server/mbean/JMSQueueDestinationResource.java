/*
 * Extends the destination MBean for a queue, forwarding counting, paged browsing, viewing,
 * removal, moving and export to the QueueManager. Moving picks a local move or a cluster transmit
 * by comparing the target server with this MBean's own name. Export builds a fresh exporter on
 * each call, has the manager fill it, and returns it.
 */
package jeus.jms.server.mbean;

import java.util.Collection;
import java.util.List;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.util.JEUSJMSMessageJAXBExporter;
import jeus.jms.common.util.JMSMessageExporter;
import jeus.jms.server.manager.QueueManager;

/**
 * The MBean of a queue: it also shows, removes, moves and exports the queue's waiting messages.
 */
public class JMSQueueDestinationResource extends JMSDestinationResource implements JMSQueueDestinationResourceMBean {
	private final QueueManager queueManager;

	public static JMSQueueDestinationResource createMBean(String name, JMSResource parent, QueueManager manager)
			throws InstanceAlreadyExistsException {
		JMSQueueDestinationResource resource = new JMSQueueDestinationResource(parent, manager);
		// Constructed first, then registered under the JMS resource's ObjectName; this
		// registration is the only call here declared to throw InstanceAlreadyExistsException.
		resource.createMBean(name, J2EE_TYPE, parent.getObjectName(), parentKeyMap, JEUS_TYPE);
		return resource;
	}

	private JMSQueueDestinationResource(JMSResource parent, QueueManager manager) {
		super(parent, manager);
		// The same object the base class stores as manager, kept with its own type so queue-only
		// calls need no cast.
		this.queueManager = manager;
	}

	public int getRemainingMessages() {
		return queueManager.getRemainingMessages();
	}

	public int getRemainingMessages(String selector) throws JMSException {
		return queueManager.getRemainingMessages(selector);
	}

	public List<MessageInfo> getMessageInfo(String selector) throws JMSException {
		return queueManager.getMessageInfo(selector);
	}

	public List<MessageInfo> getMessageInfo(String selector, int startIndex, int count) throws JMSException {
		return queueManager.getMessageInfo(selector, startIndex, count);
	}

	public MessageView getMessageView(String messageID) throws JMSException {
		return queueManager.getMessageView(messageID);
	}

	public int removeMessages(List<String> messageIDs) throws JMSException {
		return queueManager.removeMessages(messageIDs);
	}

	public int removeAllMessages() throws JMSException {
		return queueManager.removeAllMessages();
	}

	/**
	 * A null target server, or this one, moves locally and returns the IDs not moved. To another
	 * server the messages go by cluster transmit, and the IDs not sent are returned.
	 */
	public Collection<String> moveMessages(Collection<String> messageIDs, String targetServer, String targetDestination)
			throws JMSException {
		// Appending a comma lets a key at the end of the name match, and stops a shorter name from
		// matching a longer one: if myName ends with J2EEServer=server1, target server1 matches,
		// but target server looks for J2EEServer=server, and fails.
		if (targetServer == null || (myName + ",").contains("J2EEServer=" + targetServer + ","))
			return queueManager.moveMessages(messageIDs, targetDestination);
		queueManager.moveMessageWithTransmit(targetServer, messageIDs, targetDestination);
		// The caller's own collection is returned, not a copy.
		return messageIDs;
	}

	public Collection<String> moveAllMessages(String targetDestination) throws JMSException {
		return queueManager.moveAllMessages(targetDestination);
	}

	public JMSMessageExporter exportMessages(List<String> messageIDs) throws JMSException {
		// A new exporter per call, so no exporter object is shared between calls; the manager only
		// fills it.
		JMSMessageExporter exporter = new JEUSJMSMessageJAXBExporter();
		queueManager.exportMessages(messageIDs, exporter);
		return exporter;
	}

	public JMSMessageExporter exportAllMessages() throws JMSException {
		JMSMessageExporter exporter = new JEUSJMSMessageJAXBExporter();
		queueManager.exportAllMessages(exporter);
		return exporter;
	}
}
