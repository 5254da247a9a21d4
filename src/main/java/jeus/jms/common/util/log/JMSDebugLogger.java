/*
 * Writes a caller's free-form text to the "jeus.jms" JeusLogger at the level paired with message
 * _0000.
 */
package jeus.jms.common.util.log;

import jeus.util.logging.JeusLogger;

public class JMSDebugLogger {
    private static JeusLogger logger = JeusLogger.getLogger("jeus.jms");

    public static void log(String message) {
        logger.log(JeusMessage_JMS1._0000_LEVEL, JeusMessage_JMS1._0000, message);
    }
}
