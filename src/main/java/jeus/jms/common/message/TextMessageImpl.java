/*
 * Implements a JMS text message whose whole body is one String. The body is sent in the protocol's
 * long-string form and carried as the text body of the XML message form. clearBody keeps the first
 * cleared text so that recoverBody can restore it.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ProtocolUtil;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;

public class TextMessageImpl extends ClientMessage implements TextMessage, Cloneable {
	private String text;
	private String oldText; // old message

	public TextMessageImpl() {
		super((byte) 84);
	}

	public TextMessageImpl(MetaHeader metaHeader) {
		super(metaHeader);
	}

	public TextMessageImpl(String text) {
		super((byte) 84);
		this.text = text;
	}

	public Object clone() {
		TextMessageImpl message = (TextMessageImpl) getMessageClone();
		// Strings are immutable, so sharing the reference never lets one message change the
		// other's text.
		message.text = this.text;

		return message;
	}

	void marshal(DataOutput out) throws IOException {
		ProtocolUtil.writeStringLong(text, out);
	}

	void unmarshal(DataInput in) throws IOException {
		this.text = ProtocolUtil.readStringLong(in);
	}

	public void setText(String string) throws JMSException {
		// The inherited check runs before the text is replaced.
		checkOutputStream();
		text = string;
	}

	public String getText() throws JMSException {
		return this.text;
	}

	public void clearBody() {
		// Only the first clear saves the text, so repeated clears keep the earliest text for
		// recoverBody.
		if (oldText == null) {
			oldText = text;
		}
		text = null;
		super.clearBody();
	}

	protected void recoverBody() {
		if (oldText != null) {
			text = oldText;
			oldText = null;
		}
	}

	public long getEstimatedLength() {
		// Counts characters, not encoded bytes. A null text counts as 0.
		return (text == null ? 0 : text.length());
	}

	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(super.toString());
		b.append(",text={");
		// Example: a 100-character text shows as "(0x64b)" followed by its first 48 characters and
		// "....".
		b.append(text == null ? "null" : "(0x" + Integer.toHexString(text.length()) + "b)" + (text.length() > 48 ? text.substring(0, 48) + "...." : text));
		b.append("}");
		return b.toString();
	}

	public boolean needToShortenBody() {
		return text != null && text.length() > JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE;
	}

	public String getBody(boolean detail) {
		if (detail) {
			return (text == null ? "null" : text);
		} else {
			// The short form keeps the first MAX_MESSAGE_VIEW_SIZE characters and then states the
			// full length.
			return (text == null ? "null" : text.substring(0, JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE) + "... [Total length:" + text.length()
					+ "]");
		}
	}

	public JmsMessageType exportMessage() throws JMSException {
		JmsMessageType exported = super.exportMessage();
		JmsMessageBodyType body = new JmsMessageBodyType();
		body.setTextMessageBody(text);
		exported.setBody(body);
		return exported;
	}

	public void importMessage(JmsMessageType message, DestinationIdentity currDest, boolean overwrite) throws JMSException {
		super.importMessage(message, currDest, overwrite);
		if (!message.isSetBody()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245);
		}
		// Replaces the current text with the imported text body.
		this.text = message.getBody().getTextMessageBody();
	}
}
