/*
 * Defines the AMQP module's log messages as groups of three static fields sharing a numeric
 * suffix: an int id passed to JeusLogger.log, a Level that callers test with isLoggable first, and
 * a pattern whose {0}, {1} placeholders take the log arguments in order. Suffixes mostly group
 * messages by layer: single digits for sockets and the driver, 100s for connections, 901 for
 * driver exceptions, 1000s for sessions, 2000s for links, 3000s for deliveries and
 * acknowledgements, 4001 for outbound sending.
 */
package jeus.jms.extension.amqp;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_JMSAmqp extends JeusMessage {
    public static final String moduleName = "JMSAmqp";

    /**
     * Left unassigned here, as is every int id below; the static block at the end runs after all
     * these declarations.
     */
    public static int _1;
    public static final Level _1_LEVEL = Level.INFO;
    public static final String _1_MSG = "AmqpServer is starting. (listen port:{0}).";

    public static int _2;
    public static final Level _2_LEVEL = Level.INFO;
    public static final String _2_MSG = "Socket({0}) has been accepted.";

    public static int _3;
    public static final Level _3_LEVEL = Level.FINEST;
    /**
     * Messages 3 and 4 trace every socket read and write with its byte count, at FINEST.
     */
    public static final String _3_MSG = "Socket({0}) is reading. (length:{1}).";

    public static int _4;
    public static final Level _4_LEVEL = Level.FINEST;
    public static final String _4_MSG = "Socket({0}) is writing. (length:{1}).";

    public static int _5;
    public static final Level _5_LEVEL = Level.INFO;
    public static final String _5_MSG = "Socket({0}) is closing.";

    public static int _6;
    public static final Level _6_LEVEL = Level.FINEST;
    /**
     * The driver logs this on each dispatch of an event to a handler, with the event type and the
     * handler's simple class name.
     */
    public static final String _6_MSG = "The event[type={0}] occurred to {1}.";

    public static int _101;
    public static final Level _101_LEVEL = Level.FINE;
    public static final String _101_MSG = "Opening the new amqp connection({0}).";

    public static int _102;
    public static final Level _102_LEVEL = Level.FINE;
    public static final String _102_MSG = "Closing the amqp connection({0}).";

    public static int _901;
    public static final Level _901_LEVEL = Level.SEVERE;
    /**
     * The driver loop passes an IOException's message as the argument, while AmqpServer passes the
     * exception itself.
     */
    public static final String _901_MSG = "An exception occurred on driver. {0}";

    public static int _1001;
    public static final Level _1001_LEVEL = Level.FINE;
    public static final String _1001_MSG = "Opening the new amqp session({0}).";

    public static int _1002;
    public static final Level _1002_LEVEL = Level.FINE;
    public static final String _1002_MSG = "Closing the amqp session({0}).";

    public static int _1003;
    public static final Level _1003_LEVEL = Level.FINEST;
    public static final String _1003_MSG = "Pump to socket: Sending {0} bytes out.";

    public static int _2001;
    public static final Level _2001_LEVEL = Level.FINE;
    public static final String _2001_MSG = "Opening the new amqp link({0}).";

    public static int _2002;
    public static final Level _2002_LEVEL = Level.FINE;
    public static final String _2002_MSG = "Detaching the amqp link({0}).";

    public static int _2003;
    public static final Level _2003_LEVEL = Level.FINE;
    public static final String _2003_MSG = "Closing the amqp link({0}).";

    public static int _3001;
    public static final Level _3001_LEVEL = Level.FINE;
    public static final String _3001_MSG = ".";

    public static int _3101;
    public static final Level _3101_LEVEL = Level.FINE;
    public static final String _3101_MSG = "{0} is processing the delivery({1}).";

    public static int _3501;
    public static final Level _3501_LEVEL = Level.FINEST;
    public static final String _3501_MSG = "Sender[{0}] browse done.";

    public static int _3502;
    public static final Level _3502_LEVEL = Level.FINEST;
    /**
     * Takes seven arguments, {0} to {6}, in the order the pattern lists them.
     */
    public static final String _3502_MSG = "Sender[{0}](state:draining={1},drain={2},credit={3},remoteCredit={4},queue={5}) is handling the message {6}.";

    public static int _3503;
    public static final Level _3503_LEVEL = Level.FINEST;
    public static final String _3503_MSG = "Sender[{0}] browse complete.";

    public static int _3504;
    public static final Level _3504_LEVEL = Level.FINEST;
    public static final String _3504_MSG = "onDelivery: Accepted state={0}.";

    public static int _3505;
    public static final Level _3505_LEVEL = Level.FINEST;
    public static final String _3505_MSG = "onDelivery: Rejected state={0}, message poisoned.";

    public static int _3506;
    public static final Level _3506_LEVEL = Level.FINEST;
    public static final String _3506_MSG = "onDelivery: Released state={0}.";

    public static int _3507;
    public static final Level _3507_LEVEL = Level.FINEST;
    public static final String _3507_MSG = "onDelivery: Modified state={0}, delivery count now {1}";

    public static int _3901;
    /**
     * The 3900s are the only WARNING messages; 901 is the only SEVERE one.
     */
    public static final Level _3901_LEVEL = Level.WARNING;
    public static final String _3901_MSG = "Delivery({0}) was not readable!";

    public static int _3902;
    public static final Level _3902_LEVEL = Level.WARNING;
    public static final String _3902_MSG = "Error detected while flushing outbound messages: {0}";

    public static int _3903;
    public static final Level _3903_LEVEL = Level.WARNING;
    public static final String _3903_MSG = "An exception occurred on handling ack(ackResult={0}) by amqp consumer({1})";

    public static int _4001;
    public static final Level _4001_LEVEL = Level.FINE;
    public static final String _4001_MSG = "Ready to send the message({0}) to outbound.";

    public static int _5001;
    public static final Level _5001_LEVEL = Level.INFO;
    public static final String _5001_MSG = ".";

    static {
        // Java runs this after every static field initializer above, so all levels and patterns
        // are already set when the class reaches ErrorMsgManager.init.
        ErrorMsgManager.init(JeusMessage_JMSAmqp.class);
    }
}
