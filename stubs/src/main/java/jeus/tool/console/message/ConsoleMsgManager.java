// Stand-in for the host application server's console messages: registers a console message
// catalogue in the one code space of the message bundles.
package jeus.tool.console.message;

import jeus.util.message.JeusMessageBundles;

public final class ConsoleMsgManager {
	private ConsoleMsgManager() {
	}

	public static void init(Class<?> catalogue) {
		JeusMessageBundles.register(catalogue);
	}
}
