// Stand-in for the host application server's console: the failure of a command, whose text (from
// the message catalogues) the console prints.
package jeus.tool.console.executor;

import jeus.util.message.JeusMessageBundles;

public class CommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommandException(int code) {
		super(JeusMessageBundles.getMessage(code));
	}

	public CommandException(int code, Object... args) {
		super(JeusMessageBundles.getMessage(code, args));
	}

	public CommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
