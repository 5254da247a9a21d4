package jeus.jms.common.util.log;

import java.util.logging.Level;

import jeus.util.logging.JeusLogger;

/**
 * Logging helpers over JeusLogger: the message of a catalogue code with its arguments.
 */
public final class LogUtils {
	private LogUtils() {
	}

	public static JeusLogger getLogger(Class<?> type) {
		return JeusLogger.getLogger(type);
	}

	public static boolean isLoggable(JeusLogger logger, Level level) {
		return logger.isLoggable(level);
	}

	public static boolean isLoggableFine(JeusLogger logger) {
		return logger.isLoggable(Level.FINE);
	}

	/**
	 * A Throwable as the last argument is also logged as the record's thrown.
	 */
	public static void log(JeusLogger logger, Level level, int code, Object... args) {
		logger.log(level, code, args);
	}

	public static void log(JeusLogger logger, Level level, int code, Object[] args, Throwable thrown) {
		logger.log(level, code, args, thrown);
	}
}
