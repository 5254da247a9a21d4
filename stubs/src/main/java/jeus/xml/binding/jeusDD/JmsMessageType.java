// Stand-in for the host application server's JAXB binding of an exported JMS message (the
// export and import of messages): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsMessageType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "header")
	protected JmsMessageHeaderType header;
	@XmlElement(name = "body")
	protected JmsMessageBodyType body;

	public JmsMessageHeaderType getHeader() {
		return header;
	}

	public void setHeader(JmsMessageHeaderType header) {
		this.header = header;
	}

	public boolean isSetHeader() {
		return header != null;
	}

	public JmsMessageBodyType getBody() {
		return body;
	}

	public void setBody(JmsMessageBodyType body) {
		this.body = body;
	}

	public boolean isSetBody() {
		return body != null;
	}
}
