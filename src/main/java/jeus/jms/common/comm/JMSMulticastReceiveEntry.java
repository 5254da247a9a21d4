/*
 * Receives UDP multicast datagrams for one address and port and fans each decoded message out to
 * every registered MulticastMessageListener. Entries are shared through a static map keyed by
 * address plus port, so getEntry either reuses an entry or creates one, runs init and start on it,
 * and then registers the listener. When the last listener deregisters and shutdown is called,
 * ShutdownTask stops the receiver after a delay. A listener that arrives in the meantime cancels
 * that task and keeps the entry. Lock order is always entries, then the entry's listeners.
 */
package jeus.jms.common.comm;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.MessageAssembler;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.common.message.ClientMessageFabricator;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.EntryIDGenerator;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.transport.MulticastTransportListener;
import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.udp.UDPReceiverTransport;
import jeus.transport.udp.UDPTransportFactory;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class JMSMulticastReceiveEntry extends JMSMulticastBaseEntry implements MulticastTransportListener {

    private static final JeusLogger logger = JeusLogger.getLogger(JMSMulticastReceiveEntry.class);

    private final static String ENTRY_PREFIX = JeusMessageBundles.getMessage(JeusMessage_JMSText._32001);

    private final ClientMessageFabricator fabricator;
    private UDPReceiverTransport receiver;
    /**
     * Listeners are keyed by listener ID, so registering an existing ID replaces the earlier
     * listener.
     */
    private final ConcurrentHashMap<Integer, MulticastMessageListener> listeners = new ConcurrentHashMap<>();

    /**
     * Static map shared by all topics, with one live entry per address plus port key.
     */
    private static final ConcurrentHashMap<String, JMSMulticastReceiveEntry> entries = new ConcurrentHashMap<>();

    private final ShutdownTask shutdownTask = new ShutdownTask();

    /**
     * Looks up the entry without locking first, then checks again under the entries lock so that
     * only one entry is created for a key.
     */
    public static JMSMulticastReceiveEntry getEntry(JeusTopic topic, int listenerID, MulticastMessageListener messageListener) throws JMSException {
        String multicastAddress = topic.getMulticastAddress();
        int multicastPort = topic.getMulticastPort();
        String key = multicastAddress + multicastPort;

        JMSMulticastReceiveEntry entry = entries.get(key);
        if (entry == null) {
            synchronized (entries) {
                entry = entries.get(key);
                if (entry == null) {
                    entry = new JMSMulticastReceiveEntry(multicastAddress, multicastPort,
                            topic.getBufferSize(), topic.getThreadPoolMinSize(), topic.getThreadPoolMaxSize());
                    // The entry goes into the map before init, so a failure must remove it again,
                    // which shutdownForcibly does.
                    entries.put(key, entry);
                    try {
                        entry.init();
                        entry.start();
                    } catch (JMSException e) {
                        // Clears the listeners and runs the shutdown task now, which removes the
                        // key and stops the receiver before the exception is rethrown.
                        entry.shutdownForcibly();
                        throw e;
                    } catch (Exception e) {
                        entry.shutdownForcibly();
                        throw JMSExceptionFactory.createJMSException(e);
                    }
                }
            }
        }
        // Cancelling a pending delayed shutdown lets a new listener reuse an entry whose last
        // listener just left. An entry already removed from the map is stopping, so a fresh one is looked up.
        boolean stale;
        // Checking the map and adding the listener under the listeners lock keeps ShutdownTask.run
        // from removing the entry between these two steps.
        synchronized (entry.listeners) {
            stale = entries.get(key) != entry;
            if (!stale) {
                entry.shutdownTask.cancel();
                entry.listeners.put(listenerID, messageListener);
            }
        }
        if (stale) {
            // Retries with a fresh lookup, which then finds or creates the entry that replaced the
            // stale one.
            return getEntry(topic, listenerID, messageListener);
        }

        return entry;
    }

    private JMSMulticastReceiveEntry(String multicastAddress, int multicastPort, int bufferSize, int threadPoolMinSize, int threadPoolMaxSize) {
        // Each entry gets a generated name made of the prefix, -MC and a new ID.
        super(ENTRY_PREFIX + "-MC" + EntryIDGenerator.createID(), multicastAddress, multicastPort, bufferSize, threadPoolMinSize, threadPoolMaxSize);

        fabricator = new ClientMessageFabricator(new MessageAssembler());
    }

    public void init() throws Exception {

		UDPTransportFactory factory = (UDPTransportFactory) TransportFactory.getTransportFactory("udp");

        // Binds a receiver transport using the config built by the base class.
        receiver = factory.bind(getMulticastConfig(factory));
        // Datagrams then arrive through onMessage, onFailedMessage and onException on this entry.
        receiver.setTransportListener(this);
    }

    public void start() throws Exception {
        try {
            receiver.start();
        } catch (Throwable t) {
            // Any Throwable from starting the receiver is wrapped as a checked Exception.
            throw new Exception(t);
        }
    }

    public void prepareShutdown() {
    }

    /**
     * Does nothing while any listener remains; otherwise it schedules a delayed stop and does not
     * stop the receiver at once.
     */
    public void shutdown() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                return;
            }
            shutdownTask.scheduleShutdown();
        }
    }

    private void shutdownForcibly() {
        synchronized (listeners) {
            listeners.clear();
            shutdownTask.run();
        }
    }

    /**
     * Goes through the same listener check as shutdown, so it does not force a stop.
     */
    public void shutdownAll() {
        shutdown();
    }

    public void onMessage(Transport transport, Object message) throws TransportException {
        // Only byte arrays are decoded; any other payload is reported to every listener through
        // onFailed.
        if (message instanceof byte[]) {
            try {
                MessageContainer receivedMessage = fabricator.fabricate(Buffer.wrap((byte[]) message));
                receiveData(receivedMessage);
            } catch (IOException e) {
                // A decode failure reaches every current listener, and none of them gets a
                // message.
                for (MulticastMessageListener messageListener : listeners.values()) {
                    messageListener.onFailed(JMSExceptionFactory.createJMSException(e));
                }
            }
        } else {
            for (MulticastMessageListener messageListener : listeners.values()) {
                messageListener.onFailed(JMSExceptionFactory.createJMSException(JeusMessage_JMS._32, message));
            }
        }
    }

    /**
     * Transport-level failures reach listeners as onMissed, not onFailed.
     */
    public void onFailedMessage(Transport transport, TransportException e) {
        for (MulticastMessageListener messageListener : listeners.values()) {
            messageListener.onMissed(JMSExceptionFactory.createJMSException(JeusMessage_JMS._33, transport, e));
        }
    }

    public void onException(Transport transport, Exception exception) {
    }

    public void receiveData(MessageContainer packet) throws IOException {
        // Each listener is isolated: a Throwable from one becomes its own onFailed call, and
        // delivery to the others continues.
        for (MulticastMessageListener messageListener : listeners.values()) {
            try {
                messageListener.onMessage(packet);
            } catch (Throwable t) {
                messageListener.onFailed(JMSExceptionFactory.createJMSException(new Exception(t)));
            }
        }
    }

    /**
     * Removing a listener does not stop the entry; the caller must call shutdown afterwards for
     * the delayed stop to be scheduled.
     */
    public void deregister(int id) {
        synchronized (listeners) {
            listeners.remove(Integer.valueOf(id));
        }
    }

    /**
     * A receive entry cannot send, so both send methods always throw.
     */
    public void sendData(MessageContainer packet) throws JMSException {
        throw new UnsupportedOperationException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._30));
    }

    public void sendDataDirectly(MessageContainer packet) throws JMSException {
        throw new UnsupportedOperationException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._30));
    }

    public void onFailedMessage(MessageContainer packet, JMSException ex) {
    }

    public boolean isRemote() {
        return true;
    }

    /**
     * Removes the entry from the map and stops its receiver. It runs either on a delay after
     * scheduleShutdown or directly from shutdownForcibly.
     */
    private class ShutdownTask extends ScheduleTask {
        private final AtomicBoolean scheduled = new AtomicBoolean(false);

        public void run() {
            // Taking entries and then listeners matches the order used in getEntry and avoids
            // lock-order deadlock.
            synchronized (entries) {
                synchronized (listeners) {
                    // A listener registered after the shutdown was scheduled keeps this entry alive.
                    if (!listeners.isEmpty()) {
                        return;
                    }
                    // After removal, getEntry treats this instance as stale and creates a new
                    // entry for the key.
                    entries.remove(getEntryKey());
                }
            }
            try {
                // The receiver is stopped outside both locks; failures are printed and not
                // rethrown.
                receiver.stop();
            } catch (Throwable ignore) {
                ignore.printStackTrace(System.out);
            }
        }

        public void scheduleShutdown() {
            // The flag lets only the first of several shutdown calls schedule the task until
            // cancel resets it.
            if (scheduled.compareAndSet(false, true)) {
                ScheduledExecutor.getInstance().schedule(this, JeusJMSProperties.SINGLE_SERVER_ENTRY_SHUTDOWN_DELAY);
            }
        }

        public void cancel() {
            // Resetting the flag lets a later shutdown schedule the task again after a listener
            // has cancelled it.
            scheduled.set(false);
            super.cancel();
        }
    }
}
