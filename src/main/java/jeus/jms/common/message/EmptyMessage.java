/*
 * A JMS message with no body, of type code 69, which MessageInfo names "Message". marshal and
 * unmarshal write and read nothing, the body shown is always empty, and clone delegates to
 * getMessageClone.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * A message with headers and properties only, made by Session.createMessage().
 */
public class EmptyMessage extends ClientMessage implements Cloneable {

	public EmptyMessage() {
		super((byte) 69);
	}

	public EmptyMessage(MetaHeader metaHeader) {
		super(metaHeader);
	}

	public Object clone() {
		return getMessageClone();
	}

	void marshal(DataOutput out) {
	}

	void unmarshal(DataInput in) {
	}

	public boolean needToShortenBody() {
		return false;
	}

	public String getBody(boolean detail) {
		return "";
	}
}
