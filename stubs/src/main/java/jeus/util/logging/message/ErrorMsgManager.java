// Stand-in for the host application server's message manager (logging package): registers a
// message catalogue in the one code space of JeusMessageBundles and gives the text of a code.
package jeus.util.logging.message;

import jeus.util.message.JeusMessageBundles;

public final class ErrorMsgManager {
	private ErrorMsgManager() {
	}

	public static void init(Class<?> catalogue) {
		JeusMessageBundles.register(catalogue);
	}

	/** For catalogues without _LEVEL fields; registers them the same way. */
	public static void init1(Class<?> catalogue) {
		JeusMessageBundles.register(catalogue);
	}

	public static String getErrorStringMessage(int code, Object... args) {
		return JeusMessageBundles.getMessage(code, args);
	}
}
