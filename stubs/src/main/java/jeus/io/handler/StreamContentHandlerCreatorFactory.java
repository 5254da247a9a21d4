// Stand-in for the host application server's plug-in that gives the packet framing of a
// connection (the transport loads it by the class name set in its configuration).
package jeus.io.handler;

public interface StreamContentHandlerCreatorFactory {
	StreamContentHandler createHandler();
}
