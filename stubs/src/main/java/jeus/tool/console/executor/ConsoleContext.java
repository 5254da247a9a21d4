// Stand-in for the host application server's console: the context a command runs in (the JMS
// commands only pass it on).
package jeus.tool.console.executor;

public class ConsoleContext {
}
