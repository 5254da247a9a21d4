package jeus.jms.common.message.selector;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;

import jeus.jms.common.message.selector.grammar.SelectorParser;

/**
 * Checks messages against a selector. A null or empty selector selects every message; a malformed
 * one is refused when the check is made.
 */
public class MessageCheck {
	private final BooleanExpression expression;

	public MessageCheck(String selector) throws InvalidSelectorException {
		this.expression = new SelectorParser().parse(selector);
	}

	public boolean isSelected(Message message) {
		return expression == null || expression.matches(message);
	}
}
