/*
 * Checks message selectors by compiling each with MessageCheck and testing it against one
 * ServerMessage built from a text message with fixed header fields and properties. The tests cover
 * header and property comparisons, arithmetic, LIKE with escapes, IN, BETWEEN, three-valued logic
 * with a missing property, and selectors that must fail to compile.
 */
package jeus.jms.common.message.selector;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import jeus.jms.common.message.TextMessageImpl;
import jeus.jms.server.message.ServerMessage;
import org.junit.jupiter.api.Test;

/** Selectors checked as a subscription checks them: MessageCheck on the broker's message. */
class SelectorTest {
	/**
	 * Built once and shared by every test, which only read it.
	 */
	private static final ServerMessage MESSAGE = message();

	private static ServerMessage message() {
		try {
			TextMessageImpl m = new TextMessageImpl("body");
			m.setJMSType("order");
			m.setJMSPriority(7);
			m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			m.setStringProperty("color", "red");
			m.setStringProperty("code", "A_1%");
			m.setIntProperty("size", 10);
			m.setDoubleProperty("weight", 2.5);
			m.setBooleanProperty("urgent", true);
			return new ServerMessage(m);
		} catch (JMSException e) {
			// A static initializer cannot throw the checked JMSException, so it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static boolean selects(String selector) throws JMSException {
		return new MessageCheck(selector).isSelected(MESSAGE);
	}

	@Test
	void selectsByHeadersAndProperties() throws Exception {
		assertTrue(selects("JMSType = 'order' AND color = 'red' AND JMSPriority > 5"));
		assertFalse(selects("JMSType = 'order' AND color = 'blue'"));
		assertTrue(selects("JMSDeliveryMode = 'NON_PERSISTENT'"));
		// A null or blank selector selects the message.
		assertTrue(selects(null));
		assertTrue(selects("  "));
	}

	@Test
	void comparesAndComputes() throws Exception {
		assertTrue(selects("size * 2 + 1 = 21 AND -size < 0"));
		// weight 2.5 times 4 gives 10.0, which must equal the int size 10.
		assertTrue(selects("weight * 4 = size"), "exact and approximate numbers compare by value");
		assertTrue(selects("size >= 10 AND size <= 10 AND size <> 11"));
		assertFalse(selects("color = 1"), "values of different kinds are never equal");
		assertTrue(selects("urgent = TRUE"));
		assertFalse(selects("Color = 'red'"), "identifiers are case sensitive");
	}

	@Test
	void likeInAndBetween() throws Exception {
		assertTrue(selects("color LIKE 'r_d' AND color like 'r%' AND color NOT LIKE 'b%'"));
		// With backslash as the escape, the escaped _ and % match only themselves, so the pattern
		// matches code A_1% exactly. The next two differ by a B and by the missing %.
		assertTrue(selects("code LIKE 'A\\_1\\%' ESCAPE '\\'"));
		assertFalse(selects("code LIKE 'AB1\\%' ESCAPE '\\'"));
		assertFalse(selects("code LIKE 'A\\_1' ESCAPE '\\'"));
		assertTrue(selects("color IN ('blue', 'red') AND color NOT IN ('green')"));
		assertFalse(selects("color IN ('blue')"));
		assertTrue(selects("size BETWEEN 5 AND 10 AND size NOT BETWEEN 11 AND 20"));
		assertFalse(selects("size BETWEEN 11 AND 20"));
	}

	@Test
	void nullsGiveUnknown() throws Exception {
		assertTrue(selects("missing IS NULL AND color IS NOT NULL"));
		assertFalse(selects("missing = 1"));
		assertFalse(selects("NOT (missing = 1)"), "NOT UNKNOWN is UNKNOWN");
		assertTrue(selects("missing = 1 OR urgent"));
		// missing = 1 AND urgent is UNKNOWN, NOT leaves it UNKNOWN, and the message is not
		// selected.
		assertFalse(selects("NOT (missing = 1 AND urgent)"));
		assertTrue(selects("NOT (missing = 1 AND NOT urgent)"), "FALSE AND UNKNOWN is FALSE");
		// IN on a missing property is also UNKNOWN, and NOT does not change that.
		assertFalse(selects("NOT (missing IN ('a'))"));
	}

	@Test
	void refusesMalformedSelectors() {
		// Each bad selector is also the assertion message, so a failure names the selector that
		// compiled.
		for (String bad : new String[] { "color =", "color IN ()", "size + 1", "color = 'red' AND",
				"code LIKE 'x' ESCAPE 'ab'", "color = 'red", "(size > 1", "size BETWEEN 1 10" }) {
			assertThrows(InvalidSelectorException.class, () -> new MessageCheck(bad), bad);
		}
	}
}
