/*
 * Profiles how long each message spends in a subscription's stages by stamping System.nanoTime at
 * the before and after point of arrive, dispatch, deliver and done. A concurrent map keyed by JMS
 * message ID holds one Entry per message in flight: onBeforeArrive creates it, the later callbacks
 * fill it in, and onAfterDone writes it as a CSV line and drops it. Each update is also echoed to
 * standard output.
 */
package jeus.jms.server.message;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records per-message timestamps of subscription events and writes a CSV line
 * for each message once it is done.
 */
public class SubscriptionProfiler implements SubscriptionMessageEventListener {
    private final PrintWriter writer;
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    public SubscriptionProfiler() throws FileNotFoundException {
        // Opens a new file in the working directory, named from the current millisecond time; if
        // it cannot be created the constructor throws FileNotFoundException.
        writer = new PrintWriter(new FileOutputStream("monitoring_" + System.currentTimeMillis() + ".csv"));
    }

    @Override
    public void onBeforeArrive(SubscriptionMessage subscriptionMessage) {
        String key = subscriptionMessage.getJMSMessageID();
        Entry entry = new Entry();
        entry.id = key;
        entry.beforArrive = System.nanoTime();
        // putIfAbsent keeps the first Entry when an ID arrives twice, so its earlier timestamp is
        // not overwritten.
        entries.putIfAbsent(key, entry);

        System.out.println(entry.toString());
    }

    @Override
    public void onAfterArrive(SubscriptionMessage subscriptionMessage) {
        // Messages with no Entry, because onBeforeArrive never saw them or they already finished,
        // are skipped; the other stage callbacks follow the same rule.
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.afterArrive = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onBeforeDispatch(SubscriptionMessage subscriptionMessage) {
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.beforeDispatch = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onAfterDispatch(SubscriptionMessage subscriptionMessage) {
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.afterDispatch = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onBeforeDeliver(SubscriptionMessage subscriptionMessage) {
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.beforDeliver = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onAfterDeliver(SubscriptionMessage subscriptionMessage) {
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.afterDeliver = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onBeforeDone(SubscriptionMessage subscriptionMessage) {
        Entry entry = entries.get(subscriptionMessage.getJMSMessageID());

        if (entry != null) {
            entry.beforDone = System.nanoTime();
            System.out.println(entry.toString());
        }
    }

    @Override
    public void onAfterDone(SubscriptionMessage subscriptionMessage) {
        String key = subscriptionMessage.getJMSMessageID();
        Entry entry = entries.get(key);

        if (entry != null) {
            entry.afterDone = System.nanoTime();
            // Writing, removing and flushing here keeps the map from growing and puts each
            // finished message on disk at once.
            writer.println(entry.toString());
            entries.remove(key);
            System.out.println(entry.toString());
            writer.flush();
        }
    }

    private static class Entry {
        String id;
        /**
         * A value of -1 marks a stage that was never stamped; nanoTime values only mean something
         * as differences, e.g. afterArrive 5000 minus beforArrive 2000 gives 3000 ns spent
         * arriving.
         */
        long beforArrive = -1;
        long afterArrive = -1;
        long beforeDispatch = -1;
        long afterDispatch = -1;
        long beforDeliver = -1;
        long afterDeliver = -1;
        long beforDone = -1;
        long afterDone = -1;

        @Override
        public String toString() {
            // Column order is the id, then the eight stamps in stage order.
            return id + "," + beforArrive + "," + afterArrive + "," + beforeDispatch + "," + afterDispatch + "," + beforDeliver + "," + afterDeliver + "," + beforDone + "," + afterDone;
        }
    }
}
