/*
 * Snapshots a server message into serializable strings and numbers for the admin console.
 * createMessageHeaderInfo copies the headers, turns the destination and reply-to into local names
 * and turns the delivery mode and type code into labels. It then passes the view to the message,
 * which fills in the body text and the shortened flag through the setters.
 */
package jeus.jms.common.message;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.DeliveryMode;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.server.message.ServerMessage;

/**
 * Headers, properties and body text of one message, as the admin console shows them. A body too
 * long to show whole is shortened.
 */
public class MessageView implements Serializable {
	private static final long serialVersionUID = 1L;

	private String destination;
	private String deliveryMode;
	private String type;
	private String correlationID;
	private long createdTime;
	private long expirationTime;
	private long timeToLive;
	private int priority;
	private boolean delivered;
	private long timestamp;
	private int redeliveryLimit;
	private String replyTo;
	private MessageProperty properties;
	private String messageBody;
	private boolean shortened;

	public static MessageView createMessageHeaderInfo(byte type, ServerMessage message) throws IOException {
		MessageView view = new MessageView();
		DestinationIdentity destination = message.getDestination();
		// A message without a destination shows a null name instead of throwing.
		view.destination = destination == null ? null : destination.getLocalName();
		// Any mode other than PERSISTENT is shown as NON_PERSISTENT.
		view.deliveryMode = message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
		view.type = MessageInfo.getMessageType(type);
		view.correlationID = message.getJMSCorrelationID();
		view.createdTime = message.getJMSTimestamp();
		view.expirationTime = message.getJMSExpiration();
		view.timeToLive = message.getTimeToLive();
		view.priority = message.getJMSPriority();
		view.delivered = message.getJMSRedelivered();
		// A scheduled message shows when it is due; otherwise this repeats createdTime.
		view.timestamp = message.isScheduled() ? message.getScheduledTime() : message.getJMSTimestamp();
		view.redeliveryLimit = message.getRedeliveryLimit();
		// The reply-to header is cast to DestinationIdentity, and a missing one leaves replyTo
		// null.
		DestinationIdentity replyTo = message.getHeader().getReplyTo() == null ? null
				: (DestinationIdentity) message.getHeader().getReplyTo();
		view.replyTo = replyTo == null ? null : replyTo.getLocalName();
		view.properties = message.getProperties();
		message.setMessageBodyInView(view);
		return view;
	}

	public String getDestination() {
		return destination;
	}

	public String getDeliveryMode() {
		return deliveryMode;
	}

	public String getType() {
		return type;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isDelivered() {
		return delivered;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getRedeliveryLimit() {
		return redeliveryLimit;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public MessageProperty getProperties() {
		return properties;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public void setShortened(boolean shortened) {
		this.shortened = shortened;
	}
}
