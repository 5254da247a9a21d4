package jeus.jms.server.mbean.stats;

/**
 * Statistics of a connection.
 */
public interface JMSConnectionStats extends javax.management.j2ee.statistics.JMSConnectionStats {
}
