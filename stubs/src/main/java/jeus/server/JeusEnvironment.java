// Stand-in for the host application server's environment, under its older name; the same as
// jeus.util.server.JeusEnvironment.
package jeus.server;

public class JeusEnvironment extends jeus.util.server.JeusEnvironment {
}
