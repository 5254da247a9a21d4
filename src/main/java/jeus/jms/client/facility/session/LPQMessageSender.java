package jeus.jms.client.facility.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.JMSException;

import jeus.jms.LPQMessageListener;
import jeus.jms.client.facility.producer.JeusMessageProducer;
import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * The sender of a session that sends with the local persistent queue (LPQ). A message sent with
 * LPQ (the session is LPQ-only, or the message carries JMS_JEUS_USE_LPQ) is kept in a file of the
 * LPQ folder on the client's disk, and the send returns. A thread forwards the kept messages to
 * the broker in the order kept, and removes each file once the broker accepted its message; while
 * the broker cannot be reached the messages wait. What a stopped client left in the folder is
 * forwarded the same way. The session's other messages are sent as before.
 */
public class LPQMessageSender extends SessionMessageSender implements Runnable {
    private static final JeusLogger logger = LogUtils.getLogger(LPQMessageSender.class);
    private static final String KEPT = ".msg";
    private static final String FAILED = ".failed";

    /**
     * What the senders of a folder share: the last number given to a kept message, and the
     * messages that open senders kept. A sender forwards its own messages and those that no open
     * sender kept, one message at a time for the folder, so that the order kept holds.
     */
    private static final class Folder {
        final AtomicLong last;
        final Set<String> owned = ConcurrentHashMap.newKeySet();

        Folder(File folder) {
            long number = 0;
            String[] names = folder.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.matches("\\d{19}\\.(msg|failed)"))
                    number = Math.max(number, Long.parseLong(name.substring(0, 19)));
            }
            last = new AtomicLong(number);
        }
    }

    private static final Map<File, Folder> folders = new ConcurrentHashMap<File, Folder>();

    private final File folder;
    private final Folder shared;
    private final Set<String> mine = ConcurrentHashMap.newKeySet();
    private final Thread forwarder;
    private volatile boolean closed;
    private int producerID = -1;

    public LPQMessageSender(JeusSession session) {
        super(session);
        String config = JeusJMSProperties.getLPQConfig();
        folder = (config != null ? new File(config) : new File(System.getProperty("user.home"), "lpq")).getAbsoluteFile();
        folder.mkdirs();
        shared = folders.computeIfAbsent(folder, Folder::new);
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2626_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS2._2626_LEVEL, JeusMessage_JMS2._2626, session, folder);
        forwarder = new Thread(this, "LPQ-" + session);
        forwarder.setDaemon(true);
        forwarder.start();
    }

    @Override
    public void send(ClientMessage message, boolean sync) throws JMSException {
        // a transacted message goes with its transaction
        if (message.isTransacted() || !(session.isLPQOnly() || message.isSentWithLPQ())) {
            super.send(message, sync);
            return;
        }
        File file = new File(folder, String.format("%019d", shared.last.incrementAndGet()) + KEPT);
        File part = new File(folder, file.getName() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            ClientMessageFactory.writeClientMessage(message, data);
            data.flush();
            out.getFD().sync();
        } catch (IOException e) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4261, message, folder, e);
        }
        mine.add(file.getName());
        shared.owned.add(file.getName());
        if (!part.renameTo(file))
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4261, message, folder);
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public boolean isSupportLPQ() {
        return true;
    }

    /**
     * Forwarding stops after the message in hand; what is left stays in the folder.
     */
    @Override
    public void close() {
        closed = true;
        synchronized (this) {
            notifyAll();
        }
        if (Thread.currentThread() != forwarder) {
            try {
                forwarder.join(session.connection.getRequestBlockingTime());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shared.owned.removeAll(mine);
    }

    public void run() {
        while (!closed) {
            boolean done;
            synchronized (shared) {
                File[] kept = folder.listFiles((dir, name) -> name.endsWith(KEPT)
                        && (mine.contains(name) || !shared.owned.contains(name)));
                if (kept != null)
                    Arrays.sort(kept);
                done = kept != null && kept.length > 0 && !closed && forward(kept[0]);
            }
            if (!done) {
                synchronized (this) {
                    try {
                        wait(JeusJMSProperties.DEFAULT_RECONNECT_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * @return false while the broker cannot be reached: the message stays to be tried again
     */
    private boolean forward(File file) {
        ClientMessage message;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            message = ClientMessageFactory.readClientMessage(in);
        } catch (IOException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2628_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS2._2628_LEVEL, JeusMessage_JMS2._2628, new Object[] { file }, e);
            return setAside(file);
        }
        AdminMessage reply;
        try {
            if (producerID == -1)
                producerID = ((JeusMessageProducer) session.createProducer(null)).getFacilityID();
            message.setProducerID(producerID);
            JMSSyncRequest request = session.sendSyncRequest(message);
            reply = (AdminMessage) request.waitResult(session.connection.getRequestBlockingTime());
            if (reply == null) {
                session.cancelSyncRequest(request);
                return false;
            }
        } catch (JMSException e) {
            return false;
        }
        LPQMessageListener listener = session.getLPQMessageListener();
        if (reply.getException() == null) {
            file.delete();
            forget(file);
            if (listener != null)
                listener.onForwarded(message);
            return true;
        }
        // a failure that the broker did not answer, as a lost connection, is tried again
        if (!((JMSRemoteEntry) session.connection.getEntry()).isTransportConnected())
            return false;
        if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2627_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS2._2627_LEVEL, JeusMessage_JMS2._2627, new Object[] { message, file },
                    reply.getException());
        setAside(file);
        if (listener != null)
            listener.onForwardFailed(message, reply.getException());
        return true;
    }

    private boolean setAside(File file) {
        file.renameTo(new File(folder, file.getName().replace(KEPT, FAILED)));
        forget(file);
        return true;
    }

    private void forget(File file) {
        mine.remove(file.getName());
        shared.owned.remove(file.getName());
    }
}
