package jeus.jms.server.availability.message;

/**
 * Marks the party that carries out the master's calls: order 1 recovers a failed server, order 2
 * releases a server that has come back (see MasterCallMessage).
 */
public interface MasterOrders {
}
