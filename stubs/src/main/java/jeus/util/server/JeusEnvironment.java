// Stand-in for the host application server's environment: whether this JVM runs a server, and
// that server's runtime context.
package jeus.util.server;

import jeus.server.Server;
import jeus.server.ServerContext;

public class JeusEnvironment {
	public static boolean isServerContext() {
		return Server.hasInstance();
	}

	public static ServerContext currentServerContext() {
		return Server.getInstance().getRuntimeContext();
	}
}
