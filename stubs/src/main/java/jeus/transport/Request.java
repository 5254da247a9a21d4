// Stand-in for the host application server's transport layer: a request that expects a reply (the JMS code answers none).
package jeus.transport;

public interface Request {
}
