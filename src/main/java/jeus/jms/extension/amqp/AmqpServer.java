/*
 * Runs the AMQP listener as one process-wide proton event handler: start() creates a driver that
 * binds the configured port and runs its event loop on a new thread, and that thread calls back
 * into the on* methods here. Connection events create or close AmqpConnection wrappers, while
 * session, link, flow and delivery events go to the AmqpConnection, AmqpSession or AmqpLink found
 * in a proton object's context and are ignored when no such context is there. Other threads reach
 * proton only through execute(), which hands the work to the driver's thread.
 */
package jeus.jms.extension.amqp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.EntryIDGenerator;
import jeus.jms.extension.amqp.driver.AmqpDriver;
import jeus.jms.extension.amqp.protocol.AmqpConnection;
import jeus.jms.extension.amqp.protocol.AmqpLink;
import jeus.jms.extension.amqp.protocol.AmqpSession;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Receiver;

public final class AmqpServer extends BaseHandler {

    private static final JeusLogger logger = JeusLogger.getLogger(AmqpServer.class);

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AmqpServer instance;

    /**
     * Null until start() succeeds; once set, later start() calls return at once, and execute()
     * hands its tasks to it.
     */
    private AmqpDriver driver;

    private static final int port = JeusJMSProperties.AMQP_LISTEN_PORT;

    /**
     * Shared by all connections; incrementAndGet makes the first id 1.
     */
    private static final AtomicInteger connectionIdGenerator = new AtomicInteger(0);

    /**
     * Integer division drops the last four digits of the generated id and 5672 takes their place:
     * an id of 1234567 gives 1230000 + 5672 = 1235672.
     */
    private static final long amqpEntryId = EntryIDGenerator.createID() / 10000L * 10000L + 5672L;

    public static final String PREFIX = "AMQPClient-";

    private AmqpServer() {
    }

    public static AmqpServer getInstance() {
        if (instance == null) {
            instance = new AmqpServer();
        }

        return instance;
    }

    public static long getAmqpEntryId() {
        return amqpEntryId;
    }

    /**
     * Binds the port and runs the driver once per JVM: the listener outlives an engine restart.
     * A port that cannot be bound fails the start.
     */
    public synchronized void start() throws IOException {
        if (driver != null) {
            return;
        }
        if (logger.isLoggable(JeusMessage_JMSAmqp._1_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._1_LEVEL, JeusMessage_JMSAmqp._1, Integer.valueOf(port));
        }
        Collector collector = Collector.Factory.create();
        // The driver hands each event to its own handshaking and flow-control handlers before this
        // server.
        AmqpDriver amqpDriver = new AmqpDriver(collector, AmqpServer.getInstance());
        amqpDriver.listen(port);
        new Thread(amqpDriver).start();
        // Assigned only after listen succeeds and the thread has started, so a failed bind leaves
        // driver null and a later start() can try again.
        driver = amqpDriver;
    }

    /**
     * Runs the task on the driver's thread, the only one that touches proton.
     */
    public void execute(Runnable task) {
        // Must follow a successful start(), since driver is null until then.
        driver.execute(task);
    }

    @Override
    public String toString() {
        return PREFIX + amqpEntryId;
    }

    @Override
    public void onConnectionRemoteOpen(Event event) {
        // Each remote open takes the next number from the shared counter.
        AmqpConnection amqpConnection = new AmqpConnection(this, connectionIdGenerator.incrementAndGet(), event.getConnection());
        if (logger.isLoggable(JeusMessage_JMSAmqp._101_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._101_LEVEL, JeusMessage_JMSAmqp._101, amqpConnection);
        }
        amqpConnection.open();
    }

    @Override
    public void onConnectionRemoteClose(Event event) {
        Object context = event.getConnection().getContext();
        if (context instanceof AmqpConnection) {
            AmqpConnection amqpConnection = (AmqpConnection) context;
            if (logger.isLoggable(JeusMessage_JMSAmqp._102_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._102_LEVEL, JeusMessage_JMSAmqp._102, amqpConnection);
            }
            amqpConnection.close();
        } else {
            // No AmqpConnection is attached, so the proton connection is closed and freed here
            // directly.
            Connection protonConnection = event.getConnection();
            if (logger.isLoggable(JeusMessage_JMSAmqp._102_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._102_LEVEL, JeusMessage_JMSAmqp._102, protonConnection);
            }
            protonConnection.close();
            protonConnection.free();
        }
    }

    /**
     * A connection lost without a close (a broken socket, a malformed frame) is closed here, so
     * its consumers take no more messages.
     */
    @Override
    public void onTransportClosed(Event event) {
        Connection protonConnection = event.getConnection();
        // The event may carry no connection, hence the null check before the context is read.
        if (protonConnection != null && protonConnection.getContext() instanceof AmqpConnection) {
            ((AmqpConnection) protonConnection.getContext()).close();
        }
    }

    @Override
    public void onSessionRemoteOpen(Event event) {
        Object context = event.getConnection().getContext();
        if (context instanceof AmqpConnection) {
            AmqpConnection amqpConnection = (AmqpConnection) context;
            amqpConnection.processSessionOpen(event.getSession());
        }
    }

    @Override
    public void onSessionRemoteClose(Event event) {
        Object context = event.getConnection().getContext();
        if (context instanceof AmqpConnection) {
            AmqpConnection amqpConnection = (AmqpConnection) context;
            amqpConnection.processSessionClose(event);
        }
    }

    @Override
    public void onLinkRemoteOpen(Event event) {
        // Link events are routed through the owning session's context, not the link's own.
        Object context = event.getSession().getContext();
        if (context instanceof AmqpSession) {
            AmqpSession amqpSession = (AmqpSession) context;
            amqpSession.processLinkOpen(event.getLink());
        }
    }

    @Override
    public void onLinkRemoteDetach(Event event) {
        Object context = event.getSession().getContext();
        if (context instanceof AmqpSession) {
            AmqpSession amqpSession = (AmqpSession) context;
            amqpSession.processLinkDetach(event);
        }
    }

    @Override
    public void onLinkRemoteClose(Event event) {
        Object context = event.getSession().getContext();
        if (context instanceof AmqpSession) {
            AmqpSession amqpSession = (AmqpSession) context;
            amqpSession.processLinkClose(event);
        }
    }

    @Override
    public void onLinkFlow(Event event) {
        // Flow and delivery events use the link's own context instead.
        Object context = event.getLink().getContext();
        if (context instanceof AmqpLink) {
            AmqpLink amqpLink = (AmqpLink) context;
            // Errors are logged, not thrown: the driver loop catches only IOException, so a
            // runtime exception here would end its thread.
            try {
                amqpLink.flow();
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._901_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._901_LEVEL, JeusMessage_JMSAmqp._901, e);
                }
            }
        }
    }

    @Override
    public void onDelivery(Event event) {
        Delivery delivery = event.getDelivery();
        // A partial delivery is still waiting for more transfer frames and is handled once the
        // last one has arrived.
        if (!delivery.isPartial()) {
            Object context = delivery.getLink().getContext();
            if (context instanceof AmqpLink) {
                AmqpLink amqpLink = (AmqpLink) context;
                try {
                    amqpLink.delivery(delivery);
                } catch (Exception e) {
                    if (logger.isLoggable(JeusMessage_JMSAmqp._901_LEVEL)) {
                        logger.log(JeusMessage_JMSAmqp._901_LEVEL, JeusMessage_JMSAmqp._901, e);
                    }
                    // Only an unsettled incoming message gets an answer, a Rejected outcome with
                    // no error attached, so the sending client gets a reply; failures on outgoing
                    // links are only logged.
                    if (delivery.getLink() instanceof Receiver && !delivery.isSettled()) {
                        delivery.disposition(new Rejected());
                        delivery.settle();
                    }
                }
            }
        }
    }
}
