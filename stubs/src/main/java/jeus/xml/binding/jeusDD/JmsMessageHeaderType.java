// Stand-in for the host application server's JAXB binding of an exported JMS message (the
// export and import of messages): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsMessageHeaderType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "jms-message-id")
	protected String jmsMessageId;
	@XmlElement(name = "jms-delivery-mode")
	protected int jmsDeliveryMode;
	@XmlElement(name = "jms-correlation-id")
	protected String jmsCorrelationId;
	@XmlElement(name = "jms-destination")
	protected String jmsDestination;
	@XmlElement(name = "jms-expiration")
	protected long jmsExpiration;
	@XmlElement(name = "jms-priority")
	protected int jmsPriority;
	@XmlElement(name = "jms-timestamp")
	protected long jmsTimestamp;
	@XmlElement(name = "jms-redelivered")
	protected boolean jmsRedelivered;
	@XmlElement(name = "redelivery-limit")
	protected int redeliveryLimit;
	@XmlElement(name = "jms-reply-to")
	protected String jmsReplyTo;
	@XmlElement(name = "jms-type")
	protected String jmsType;
	@XmlElement(name = "jms-properties")
	protected JmsPropertiesType jmsProperties;

	public String getJmsMessageId() {
		return jmsMessageId;
	}

	public void setJmsMessageId(String jmsMessageId) {
		this.jmsMessageId = jmsMessageId;
	}

	public int getJmsDeliveryMode() {
		return jmsDeliveryMode;
	}

	public void setJmsDeliveryMode(int jmsDeliveryMode) {
		this.jmsDeliveryMode = jmsDeliveryMode;
	}

	public String getJmsCorrelationId() {
		return jmsCorrelationId;
	}

	public void setJmsCorrelationId(String jmsCorrelationId) {
		this.jmsCorrelationId = jmsCorrelationId;
	}

	public boolean isSetJmsCorrelationId() {
		return jmsCorrelationId != null;
	}

	/**
	 * This stub gives jms-destination and jms-timestamp only a setter, so code here can write
	 * these two values but not read them back, unlike a bean generated by JAXB's xjc tool, which
	 * has a getter for each such field.
	 */
	public void setJmsDestination(String jmsDestination) {
		this.jmsDestination = jmsDestination;
	}

	public long getJmsExpiration() {
		return jmsExpiration;
	}

	public void setJmsExpiration(long jmsExpiration) {
		this.jmsExpiration = jmsExpiration;
	}

	public int getJmsPriority() {
		return jmsPriority;
	}

	public void setJmsPriority(int jmsPriority) {
		this.jmsPriority = jmsPriority;
	}

	public void setJmsTimestamp(long jmsTimestamp) {
		this.jmsTimestamp = jmsTimestamp;
	}

	public boolean getJmsRedelivered() {
		return jmsRedelivered;
	}

	public void setJmsRedelivered(boolean jmsRedelivered) {
		this.jmsRedelivered = jmsRedelivered;
	}

	public int getRedeliveryLimit() {
		return redeliveryLimit;
	}

	public void setRedeliveryLimit(int redeliveryLimit) {
		this.redeliveryLimit = redeliveryLimit;
	}

	public String getJmsReplyTo() {
		return jmsReplyTo;
	}

	public void setJmsReplyTo(String jmsReplyTo) {
		this.jmsReplyTo = jmsReplyTo;
	}

	public boolean isSetJmsReplyTo() {
		return jmsReplyTo != null;
	}

	public String getJmsType() {
		return jmsType;
	}

	public void setJmsType(String jmsType) {
		this.jmsType = jmsType;
	}

	public JmsPropertiesType getJmsProperties() {
		return jmsProperties;
	}

	public void setJmsProperties(JmsPropertiesType jmsProperties) {
		this.jmsProperties = jmsProperties;
	}

	public boolean isSetJmsProperties() {
		return jmsProperties != null;
	}
}
