/*
 * Exposes a topic durable subscription manager as a management bean. Getters and read operations
 * pass straight to the manager. Remove, move and unsubscribe first check a resource permission and
 * turn any failure of that check into a JMSException, so the manager is not called. The
 * permissions are built in makePermissions from a name derived from this bean's name.
 * "remove_message" guards both removal and moves, and "unsubscribe" guards unsubscribe. Export
 * operations create a JAXB exporter for the manager to fill.
 */
package jeus.jms.server.mbean;

import java.util.Collection;
import java.util.List;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.util.JEUSJMSMessageJAXBExporter;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSMessageExporter;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.manager.SharedDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.management.j2ee.J2EEResource;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;

public class JMSDurableSubscriptionResource extends J2EEResource implements JMSDurableSubscriptionResourceMBean {
	public static final String PREFIX = "DS_";

	private ResourcePermission removeMessagePermission;
	private ResourcePermission unsubscribePermission;

	private final TopicDurableSubscriptionManager subscriptionManager;
	private final boolean shared;

	/**
	 * Constructs the resource, then registers it under mBeanName with the type
	 * "JMSDurableSubscriptionResource", using the inherited parentKeyMap.
	 */
	public static JMSDurableSubscriptionResource createMBean(String mBeanName, ObjectName parent,
	        TopicDurableSubscriptionManager target) throws InstanceAlreadyExistsException {
		JMSDurableSubscriptionResource resource = new JMSDurableSubscriptionResource(target, parent);
		resource.createMBean(mBeanName, "JeusService", parent, parentKeyMap, "JMSDurableSubscriptionResource");
		return resource;
	}

	public JMSDurableSubscriptionResource(TopicDurableSubscriptionManager subscriptionManager, ObjectName parent) {
		super(parent);
		this.subscriptionManager = subscriptionManager;
		// Fixed once: true only when the manager is a SharedDurableSubscriptionManager.
		shared = subscriptionManager instanceof SharedDurableSubscriptionManager;
	}

	protected String initPermissionName() {
		// A myNameString of "X" gives the permission name "jeus.management.jms.durable.X".
		return "jeus.management.jms.durable." + (myNameString);
	}

	protected void makePermissions() {
		super.makePermissions();
		// Both permissions use permissionName. Until this method runs, the two fields stay null.
		removeMessagePermission = PermissionMaker.makeResourcePermission(permissionName, "remove_message");
		unsubscribePermission = PermissionMaker.makeResourcePermission(permissionName, "unsubscribe");
	}

	// //////////////////////////////// Attribute ///////////////////////////////
	public String getDurableName() {
		return subscriptionManager.getSubscription().getIdentity().getName();
	}

	public String getClientID() {
		return subscriptionManager.getSubscription().getIdentity().getClientID();
	}

	public boolean getShared() {
		return shared;
	}

	/**
	 * The no-argument form returns the manager's total message count. The selector form counts
	 * only matching messages.
	 */
	public int getRemainingMessages() {
		return subscriptionManager.getMessageNumber();
	}

	public int getRemainingMessages(String selector) throws JMSException {
		return subscriptionManager.getRemainingMessages(selector);
	}

	public String getSelector() {
		return subscriptionManager.getSelector();
	}

	// //////////////////////////////// Operation ///////////////////////////////
	public List getMessageInfo(String selector) throws JMSException {
		return subscriptionManager.getMessageInfo(selector);
	}

	public List getMessageInfo(String selector, int offset, int size) throws JMSException {
		return subscriptionManager.getMessageInfo(selector, offset, size);
	}

	public MessageView getMessageView(String messageID) throws JMSException {
		return subscriptionManager.getMessageView(messageID);
	}

	public void remove(String messageID) throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			// Any exception from the check, not only a security one, becomes a JMSException with
			// code _7 and value 12.
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		subscriptionManager.removeMessage(MessageID.parseMessageID(messageID));
	}

	public int removeMessages(List<String> messageID) throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		return subscriptionManager.removeMessages(messageID);
	}

	public int removeAllMessage() throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		return subscriptionManager.removeAllMessages();
	}

	/**
	 * Moving is guarded by the same remove_message permission as removal, since it takes the
	 * message out of this subscription.
	 */
	public void moveMessage(String messageID, String targetDest) throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		subscriptionManager.moveMessage(messageID, targetDest);
	}

	public Collection<String> moveMessages(Collection<String> messageID, String targetServer, String targetDest)
	        throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}

		// A null target, or a target already in this bean's name, means a local move. For example,
		// "s1" is local when myName has the key "J2EEServer=s1", but not "J2EEServer=s10".
		if (targetServer == null || (myName + ",").contains("J2EEServer=" + targetServer + ",")) {
			// For a local move, the result is whatever collection the manager returns.
			return subscriptionManager.moveMessages(messageID, targetDest);
		}
		// For a remote move, the input ID collection is returned unchanged, whether or not every
		// message was transmitted.
		subscriptionManager.moveMessageWithTransmit(targetServer, messageID, targetDest);
		return messageID;

	}

	public Collection<String> moveAllMessages(String targetDest) throws JMSException {
		try {
			SecurityCommonService.checkPermission(removeMessagePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		return subscriptionManager.moveAllMessages(targetDest);
	}

	public void unsubscribe() throws JMSException {
		try {
			// Unsubscribe has its own permission, separate from message removal.
			SecurityCommonService.checkPermission(unsubscribePermission);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._7, (short) 12);
		}
		this.subscriptionManager.unsubscribe();
	}

	public JMSMessageExporter exportMessages(List<String> messageID) throws JMSException {
		// A null or empty ID list returns null rather than an empty exporter. Neither export
		// method checks a permission.
		if (messageID == null || messageID.size() == 0) {
			return null;
		}
		JMSMessageExporter exporter = new JEUSJMSMessageJAXBExporter();
		subscriptionManager.exportMessages(messageID, exporter);
		return exporter;
	}

	public JMSMessageExporter exportAllMessages() throws JMSException {
		// A new exporter is returned even when the subscription holds no messages.
		JMSMessageExporter exporter = new JEUSJMSMessageJAXBExporter();
		subscriptionManager.exportAllMessages(exporter);
		return exporter;
	}
}
