// Stand-in for the host application server's JAXB binding of an exported JMS message (the
// export and import of messages): only the members that the JMS code reads.
// Binary bodies (bytes, object, file, message group) are written as base64.
package jeus.xml.binding.jeusDD;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsMessageBodyType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "text-message-body")
	protected String textMessageBody;
	@XmlElement(name = "bytes-message-body")
	protected byte[] bytesMessageBody;
	@XmlElement(name = "object-message-body")
	protected byte[] objectMessageBody;
	@XmlElement(name = "map-message-body")
	protected JmsMapBodyType mapMessageBody;
	@XmlElement(name = "stream-message-body")
	protected JmsStreamBodyType streamMessageBody;

	public String getTextMessageBody() {
		return textMessageBody;
	}

	public void setTextMessageBody(String textMessageBody) {
		this.textMessageBody = textMessageBody;
	}

	public boolean isSetTextMessageBody() {
		return textMessageBody != null;
	}

	public byte[] getBytesMessageBody() {
		return bytesMessageBody;
	}

	public void setBytesMessageBody(byte[] bytesMessageBody) {
		this.bytesMessageBody = bytesMessageBody;
	}

	public boolean isSetBytesMessageBody() {
		return bytesMessageBody != null;
	}

	public byte[] getObjectMessageBody() {
		return objectMessageBody;
	}

	public void setObjectMessageBody(byte[] objectMessageBody) {
		this.objectMessageBody = objectMessageBody;
	}

	public boolean isSetObjectMessageBody() {
		return objectMessageBody != null;
	}

	public JmsMapBodyType getMapMessageBody() {
		return mapMessageBody;
	}

	public void setMapMessageBody(JmsMapBodyType mapMessageBody) {
		this.mapMessageBody = mapMessageBody;
	}

	public boolean isSetMapMessageBody() {
		return mapMessageBody != null;
	}

	public JmsStreamBodyType getStreamMessageBody() {
		return streamMessageBody;
	}

	public void setStreamMessageBody(JmsStreamBodyType streamMessageBody) {
		this.streamMessageBody = streamMessageBody;
	}

	public boolean isSetStreamMessageBody() {
		return streamMessageBody != null;
	}
}
