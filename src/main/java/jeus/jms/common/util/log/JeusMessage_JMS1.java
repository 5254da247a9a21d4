/*
 * Holds a log message table for one module. For each number it keeps an int code field, a
 * java.util.logging Level and a text whose {n} placeholders are filled by index from the log
 * call's arguments. ErrorMsgManager.init is given the class once the fields are set.
 */
package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Messages of the JMS client and common code. Each message has an int code, its _LEVEL and its _MSG text under one number.
 */
public final class JeusMessage_JMS1 extends JeusMessage {
	public static final String moduleName = "JMS1";

	/**
	 * The int code fields are not final and nothing in this class assigns them, so each reads 0
	 * unless set elsewhere; _0000 uses its one argument as the whole text.
	 */
	public static int _0000;
	public static final Level _0000_LEVEL = Level.FINE;
	public static final String _0000_MSG = "{0}";

	public static int _1001;
	public static final Level _1001_LEVEL = Level.FINEST;
	public static final String _1001_MSG = "Sending {0} through {1}.";

	public static int _1006;
	public static final Level _1006_LEVEL = Level.WARNING;
	public static final String _1006_MSG = "Adding the destination failed: {0}";

	public static int _1007;
	public static final Level _1007_LEVEL = Level.WARNING;
	public static final String _1007_MSG = "Removing the destination failed because it does not exist: {0}";

	public static int _1010;
	public static final Level _1010_LEVEL = Level.WARNING;
	public static final String _1010_MSG = "{0} failed to send {1}.";

	public static int _1123;
	public static final Level _1123_LEVEL = Level.FINE;
	public static final String _1123_MSG = "The message {0} from {1} was consumed by {2} (acknowledge mode {3}).";

	public static int _1125;
	public static final Level _1125_LEVEL = Level.WARNING;
	public static final String _1125_MSG = "The message listener threw a runtime exception while handling {0}.";

	public static int _1128;
	public static final Level _1128_LEVEL = Level.WARNING;
	public static final String _1128_MSG = "Handling the multicast message {0} failed.";

	/**
	 * Takes five arguments: {0} is what was enqueued, {1} where, then the queued count, the
	 * executing flag and the executing thread.
	 */
	public static int _1202;
	public static final Level _1202_LEVEL = Level.FINEST;
	public static final String _1202_MSG = "Enqueued {0} in {1} (queued messages: {2}, executing: {3}, executing thread: {4}).";

	public static int _1231;
	public static final Level _1231_LEVEL = Level.FINE;
	public static final String _1231_MSG = "The request {0} failed: {1}";

	public static int _1232;
	public static final Level _1232_LEVEL = Level.WARNING;
	public static final String _1232_MSG = "Sending the reply {0} failed.";

	/**
	 * No space follows the colon in _1261, _1262, _1291 and _1292, so the argument is joined
	 * straight onto the text.
	 */
	public static int _1261;
	public static final Level _1261_LEVEL = Level.INFO;
	public static final String _1261_MSG = "The message content before the transformation:{0}";

	public static int _1262;
	public static final Level _1262_LEVEL = Level.INFO;
	public static final String _1262_MSG = "The message content after the transformation:{0}";

	/**
	 * _1263 and _1293 have no placeholders, so they need no arguments.
	 */
	public static int _1263;
	public static final Level _1263_LEVEL = Level.INFO;
	public static final String _1263_MSG = "The transformer returned no data, so the message content is sent unchanged.";

	public static int _1291;
	public static final Level _1291_LEVEL = Level.INFO;
	public static final String _1291_MSG = "The file message block before the transformation:{0}";

	public static int _1292;
	public static final Level _1292_LEVEL = Level.INFO;
	public static final String _1292_MSG = "The file message block after the transformation:{0}";

	public static int _1293;
	public static final Level _1293_LEVEL = Level.INFO;
	public static final String _1293_MSG = "The transformer returned no data, so the file message block is sent unchanged.";

	public static int _1294;
	public static final Level _1294_LEVEL = Level.FINEST;
	public static final String _1294_MSG = "The file message data written so far: {0} bytes.";

	public static int _1331;
	public static final Level _1331_LEVEL = Level.WARNING;
	public static final String _1331_MSG = "Cleaning up {0} failed.";

	// Runs after the _LEVEL fields above have been assigned.
	static {
		// The _MSG strings are compile-time constants, but each _LEVEL is assigned in text order,
		// so a new entry has to sit above this block or init would see its level as null.
		ErrorMsgManager.init(JeusMessage_JMS1.class);
	}
}
