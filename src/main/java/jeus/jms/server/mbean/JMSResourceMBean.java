/*
 * Gives management clients control of one server's engine: adding and removing connection
 * factories and destinations, listing factories and clients, reading one client's statistics, and
 * committing pending prepared transactions. The constants register it directly under the server,
 * its only ancestor key.
 */
package jeus.jms.server.mbean;

import java.util.List;

import javax.jms.JMSException;
import javax.management.Description;
import javax.management.ObjectName;
import javax.transaction.xa.XAException;

import jeus.jms.server.mbean.stats.JMSClientStats;
import jeus.jms.server.xa.XAParticipantInfo;
import jeus.management.j2ee.J2EEResourceMBean;

/**
 * The JMS engine of a server: its destinations, connection factories, clients and pending
 * transactions.
 */
@Description("The JMS engine of a server.")
public interface JMSResourceMBean extends J2EEResourceMBean {
    public static final String JEUS_TYPE = "JMSResource";
    public static final String J2EE_TYPE = "JeusService";
    public static final String[] parentKeyMap = {"J2EEServer"};

    /**
     * The implementation turns an unknown type into a JMSException, then applies maxThread to the
     * factory type before adding it.
     */
    @Description("Adds a connection factory of the type nonxa, queue, topic, xa, xaqueue or xatopic.")
    public void addConnectionFactory(String type, String name, String exportName, int maxThread, String clientID)
            throws JMSException;

    @Description("Removes a connection factory.")
    public void removeConnectionFactory(String name) throws JMSException;

    @Description("Adds a queue.")
    public void addQueueDestination(String name, String exportName) throws JMSException;

    @Description("Adds a topic.")
    public void addTopicDestination(String name, String exportName) throws JMSException;

    /**
     * The byte is handed to DestinationUtil unchanged; the queue and topic shortcuts call this
     * with fixed type bytes, and the new destination starts distribution right after it is made.
     */
    @Description("Adds a queue (type 81) or a topic.")
    public void addDestination(byte type, String name, String exportName) throws JMSException;

    @Description("Removes a destination.")
    public void removeDestination(String name) throws JMSException;

    @Description("The connection factories.")
    public List<ObjectName> getJMSConnectionFactoryResourceNames();

    @Description("The client entries.")
    public JMSClientEntryInfo[] getDetailedClientsInfo();

    @Description("The statistics of a client entry, by the name after its prefix (e.g. RE42).")
    public JMSClientStats getEntryStats(String entryName);

    @Description("The prepared transactions that wait for a decision.")
    public XAParticipantInfo[] getPendingXAParticipantInfos();

    /**
     * Delegated to the engine's transaction manager; its XAException is not caught and reaches the
     * caller.
     */
    @Description("Commits a pending transaction.")
    public void commit(long id) throws XAException;
}
