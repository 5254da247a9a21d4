/*
 * Holds the server's JMS service channels by name and its connected client entries by id.
 * initialize builds one channel per configured service and must run before start, which starts
 * them in insertion order. The handlers that change configuration at run time add and remove
 * channels through addJMSServiceChannel and removeJMSServiceChannel. Client entries are
 * registered, looked up and removed through the JMSEntryRegistry methods. shutdown stops every
 * channel first, then shuts down each client entry, and clears both maps.
 */
package jeus.jms.server.comm;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSLocalClientEntry;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.server.config.JMSConfig;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;

public class JMSServiceChannelManager implements JMSEntryRegistry {
    /**
     * Concurrent map keyed by entry id, so clients can register and deregister while other threads
     * look them up.
     */
    private final ConcurrentHashMap<Long,JMSClientEntry> clients;
    /**
     * Insertion-ordered and not synchronized: start and shutdown visit channels in the order they
     * were added, and getFirstChannel returns the earliest one.
     */
    private final LinkedHashMap<String,JMSServiceChannel> channels;
    private Iterator<Map.Entry<String,JMSServiceChannel>> iter = null;

    public JMSServiceChannelManager() {
        this.clients = new ConcurrentHashMap<Long,JMSClientEntry>();
        this.channels = new LinkedHashMap<String,JMSServiceChannel>();
    }

    public void initialize() throws JMSException, IOException {
        for (JmsServiceConfigType channelDescriptor : JMSConfig.getServiceConfigs())
            addJMSServiceChannel(channelDescriptor);
    }

    public void start() throws Exception {
        for (JMSServiceChannel channel : this.channels.values())
            channel.start();
    }

    public JMSServiceChannel addJMSServiceChannel(JmsServiceConfigType config) throws JMSException {
        String name = config.getName();
        try {
            // A duplicate name is rejected before any channel is built. The
            // IllegalArgumentException is caught below and rethrown as a JMSException, like any
            // other failure here.
            if (this.channels.containsKey(name))
                throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._3101, name));

            JMSServiceChannel channel = new JMSServiceChannel(JMSEngine.getJMSResource(), config);
            // init runs before put, so a channel whose init throws is never registered.
            channel.init();
            this.channels.put(name, channel);
            return channel;
        } catch (Exception ex) {
            throw JMSExceptionFactory.createJMSException(ex);
        }
    }

    public void removeJMSServiceChannel(String name) {
        JMSServiceChannel serviceChannel = this.channels.remove(name);
        // An unknown name is a no-op, so removing twice is harmless.
        if (serviceChannel != null)
            serviceChannel.shutdown();
    }

    public boolean registerClientEntry(JMSClientEntry entry) {
        // put replaces any entry already under the same id, but returns false in that case.
        return this.clients.put(entry.getId(), entry) == null;
    }
    
    public boolean deregisterClientEntry(JMSClientEntry client) {
        return this.clients.remove(client.getId()) != null;
    }

    public boolean registerRemoteClientEntry(JMSRemoteClientEntry entry) {
        return registerClientEntry(entry);
    }

    public boolean deregisterRemoteClientEntry(JMSRemoteClientEntry entry) {
        return deregisterClientEntry(entry);
    }

    /**
     * Returns null when no entry has the id.
     */
    public JMSClientEntry findClientEntry(long entryID) {
        return this.clients.get(entryID);
    }

    /**
     * Parses the name in the local entry format first and falls back to the remote format; a
     * negative id from both means the name is not parsable, and null is returned.
     */
    public JMSClientEntry findClientEntry(String entryID) {
        long id = JMSLocalClientEntry.parseName(entryID);
        if (id < 0)
            id = JMSRemoteClientEntry.parseName(entryID);
        if (id < 0)
            return null;
        return this.clients.get(id);
    }

    public Collection<JMSClientEntry> getAllClientEntries() {
        return Collections.unmodifiableCollection(this.clients.values());
    }

    /**
     * Same lookup as findClientEntry(long), but a missing id throws a JMSException instead of
     * returning null.
     */
    public JMSClientEntry getClientEntry(long entryID) throws JMSException {
        JMSClientEntry entry = this.clients.get(entryID);
        if (entry == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3102, String.valueOf(entryID), (short) 3);
        else
            return entry;
    }

    public JMSRemoteClientEntry findRemoteClientEntry(long entryID) {
        JMSClientEntry entry = this.clients.get(entryID);
        // A local entry with the id also yields null.
        if (entry != null && entry.isRemote())
            return (JMSRemoteClientEntry)entry;
        return null;
    }

    public void prepareShutdown() {
        if (this.channels == null) return;
        for (JMSServiceChannel server : this.channels.values())
            server.prepareShutdown();
    }

    /**
     * Channels stop before the client entries are shut down, and both maps are emptied so a later
     * lookup finds nothing.
     */
    public void shutdown() {
        if (this.channels == null) return;
        for (JMSServiceChannel server : this.channels.values())
            server.shutdown();
        this.channels.clear();

        for (JMSClientEntry client : this.clients.values())
            client.shutdownAll();
        this.clients.clear();
    }

    public JMSServiceChannel getServiceChannel(String serviceName) {
        return this.channels.get(serviceName);
    }

    public JMSServiceChannel getFirstChannel() {
        // With no channels registered, next() throws NoSuchElementException.
        return this.channels.values().iterator().next();
    }

}
