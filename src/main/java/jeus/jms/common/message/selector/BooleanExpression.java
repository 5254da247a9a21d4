package jeus.jms.common.message.selector;

import javax.jms.Message;

/**
 * A parsed message selector.
 */
public interface BooleanExpression {

	/**
	 * True only when the selector is TRUE for the message; FALSE and UNKNOWN do not match.
	 */
	boolean matches(Message message);
}
