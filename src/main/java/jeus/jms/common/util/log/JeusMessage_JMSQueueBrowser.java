/*
 * Defines the log message catalogue for the queue browser views. Each number N has an int code _N,
 * a Level _N_LEVEL and a template _N_MSG whose placeholders {0} and {1} are filled from the
 * arguments the caller passes. The static block hands the whole class to ErrorMsgManager.init once
 * the fields above it hold their values.
 */
package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Messages of the queue browser views. Each message has an int code, its _LEVEL and its _MSG text under one number.
 */
public final class JeusMessage_JMSQueueBrowser extends JeusMessage {
	/**
	 * The module name under which this catalogue's messages are grouped.
	 */
	public static final String moduleName = "JMSQueueBrowser";

	/**
	 * The code is neither final nor given a value here, so it reads 0 until something assigns it.
	 */
	public static int _1;
	public static final Level _1_LEVEL = Level.FINE;
	public static final String _1_MSG = "Created the queue browser view {0}.";

	public static int _2;
	public static final Level _2_LEVEL = Level.FINEST;
	public static final String _2_MSG = "Added the message {0} of the broker {1} to the view.";

	public static int _3;
	public static final Level _3_LEVEL = Level.FINE;
	public static final String _3_MSG = "{0} holds the messages {1}.";

	public static int _4;
	public static final Level _4_LEVEL = Level.FINE;
	public static final String _4_MSG = "Requesting the message {0} from the broker {1}.";

	public static int _5;
	/**
	 * WARNING is used for failures (_5, _9, _10); FINE and FINEST are used for tracing.
	 */
	public static final Level _5_LEVEL = Level.WARNING;
	public static final String _5_MSG = "Getting the message {0} failed.";

	public static int _6;
	public static final Level _6_LEVEL = Level.WARNING;
	public static final String _6_MSG = "Skipped the browse reply {0} because it names no broker.";

	public static int _7;
	public static final Level _7_LEVEL = Level.FINE;
	public static final String _7_MSG = "Sending the local messages {0} of the broker {1}.";

	public static int _8;
	public static final Level _8_LEVEL = Level.FINE;
	public static final String _8_MSG = "Removed the message {0} from the view because it is no longer in the queue.";

	public static int _9;
	public static final Level _9_LEVEL = Level.WARNING;
	public static final String _9_MSG = "Checking the message {0} failed.";

	public static int _10;
	public static final Level _10_LEVEL = Level.WARNING;
	/**
	 * The placeholder index, not its position in the text, selects the argument: the caller passes
	 * the message first and the broker second.
	 */
	public static final String _10_MSG = "The broker {1} could not send the message {0}.";

	public static int _11;
	public static final Level _11_LEVEL = Level.FINEST;
	public static final String _11_MSG = "The message {0} matches the selector.";

	// Runs after the _LEVEL fields above have been assigned.
	static {
		ErrorMsgManager.init(JeusMessage_JMSQueueBrowser.class);
	}
}
