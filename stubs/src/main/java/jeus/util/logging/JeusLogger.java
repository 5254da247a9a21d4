// Stand-in for the host application server's logger: a java.util.logging.Logger that logs the
// numbered messages of the catalogues (JeusMessageBundles) with their arguments.
package jeus.util.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.message.JeusMessageBundles;

public class JeusLogger extends Logger {
	private static final ConcurrentMap<String, JeusLogger> loggers = new ConcurrentHashMap<String, JeusLogger>();

	protected JeusLogger(String name) {
		super(name, null);
	}

	public static JeusLogger getLogger(Class<?> type) {
		return getLogger(type.getName());
	}

	public static JeusLogger getLogger(String name) {
		JeusLogger logger = loggers.get(name);
		if (logger != null)
			return logger;
		logger = new JeusLogger(name);
		JeusLogger old = loggers.putIfAbsent(name, logger);
		if (old != null)
			return old;
		LogManager manager = LogManager.getLogManager();
		if (!manager.addLogger(logger)) {
			// a plain Logger of that name exists: log through it
			logger.setParent(manager.getLogger(name));
		}
		return logger;
	}

	/**
	 * Logs the message of the code with its arguments; a Throwable as the last argument is also
	 * attached as the record's thrown.
	 */
	public void log(Level level, int code, Object... args) {
		if (!isLoggable(level))
			return;
		Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
				? (Throwable) args[args.length - 1] : null;
		LogRecord record = new LogRecord(level, JeusMessageBundles.getMessage(code, args));
		record.setLoggerName(getName());
		record.setThrown(thrown);
		log(record);
	}

	public void log(Level level, int code, Object[] args, Throwable thrown) {
		if (!isLoggable(level))
			return;
		LogRecord record = new LogRecord(level, JeusMessageBundles.getMessage(code, args));
		record.setLoggerName(getName());
		record.setThrown(thrown);
		log(record);
	}

	public void warning(String message, Throwable thrown) {
		log(Level.WARNING, message, thrown);
	}
}
