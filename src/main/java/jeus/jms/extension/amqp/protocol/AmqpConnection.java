/*
 * Wraps one proton connection for the AMQP server. open takes the remote container id as the
 * client id, binds this object as the proton connection's context and opens it. Session open and
 * close events arrive through processSessionOpen and processSessionClose. close shuts down every
 * wrapped session before closing and freeing the proton connection. pumpProtonToSocket hands
 * pending transport output to the socket's channel handler, and two counters supply session ids
 * and message numbers.
 */
package jeus.jms.extension.amqp.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.extension.amqp.AmqpServer;
import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.jms.extension.amqp.driver.AmqpChannelHandler;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Session;
import org.apache.qpid.proton.engine.Transport;

public final class AmqpConnection implements AmqpResource {
    private static final JeusLogger logger = JeusLogger.getLogger(AmqpConnection.class);
    private final String connectionName;

    private final int connectionId;
    private final Connection protonConnection;

    /**
     * Each processSessionOpen takes the next value for the new session's id; messageSequence below
     * does the same for getNextMessageNum.
     */
    private final AtomicBoundedInteger sessionIdGenerator = AtomicBoundedInteger.getIncrementor();
    private final AtomicBoundedInteger messageSequence = AtomicBoundedInteger.getIncrementor();

    private String clientId = null;
    // Credentials are not used yet.
    private String userName = "tester";
    private String password = "<password>";

    public AmqpConnection(AmqpServer entry,
                          int connectionId, Connection protonConnection) {
        // The name is the server's string form plus .C and the id, so connection 7 reads as
        // <server>.C7; toString returns it.
        this.connectionName = entry + ".C" + connectionId;
        this.connectionId = connectionId;
        this.protonConnection = protonConnection;
    }

    @Override
    public void open() {
        // The remote container id becomes the client id.
        String clientId = protonConnection.getRemoteContainer();
        // A null or empty container id leaves clientId at null.
        if (clientId != null && !clientId.isEmpty()) {
            this.clientId = clientId;
        }

        protonConnection.setContext(this);
        protonConnection.open();
    }

    @Override
    public void close() {
        // A closed connection ends the sessions the client left open.
        List<AmqpSession> sessions = new ArrayList<AmqpSession>();
        // Sessions are gathered first so the walk over proton's session list finishes before any
        // session is closed. Only sessions whose context is an AmqpSession are closed here.
        for (Session s = protonConnection.sessionHead(null, null); s != null; s = s.next(null, null)) {
            if (s.getContext() instanceof AmqpSession) {
                sessions.add((AmqpSession) s.getContext());
            }
        }
        for (AmqpSession session : sessions) {
            session.close();
        }
        // The context is cleared before close, and free comes last, after the proton connection is
        // closed.
        protonConnection.setContext(null);
        protonConnection.close();
        protonConnection.free();
    }

    public void processSessionOpen(Session protonSession) {
        AmqpSession amqpSession = new AmqpSession(this,
                sessionIdGenerator.getNextValue(), protonSession);

        if(logger.isLoggable(JeusMessage_JMSAmqp._1001_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._1001_LEVEL, JeusMessage_JMSAmqp._1001, amqpSession);
        }
        amqpSession.open();
    }

    /**
     * A session carrying an AmqpSession context is closed through that wrapper; one without it is
     * closed and freed directly on proton.
     */
    public void processSessionClose(Event event) {
        Object context = event.getSession().getContext();
        if (context instanceof AmqpSession) {
            AmqpSession amqpSession = (AmqpSession) context;
            if(logger.isLoggable(JeusMessage_JMSAmqp._1002_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._1002_LEVEL, JeusMessage_JMSAmqp._1002, amqpSession);
            }
            amqpSession.close();
        } else {
            Session protonSession = event.getSession();
            if(logger.isLoggable(JeusMessage_JMSAmqp._1002_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._1002_LEVEL, JeusMessage_JMSAmqp._1002, protonSession);
            }
            protonSession.close();
            protonSession.free();
        }
    }

    void pumpProtonToSocket() {
        Transport protonTransport = protonConnection.getTransport();
        ByteBuffer toWrite = protonTransport.getOutputBuffer();
        // getOutputBuffer may return null when nothing is pending, so null is checked before
        // hasRemaining. The pending bytes go out through the socket's channel handler.
        if (toWrite != null && toWrite.hasRemaining()) {
            if(logger.isLoggable(JeusMessage_JMSAmqp._1003_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._1003_LEVEL, JeusMessage_JMSAmqp._1003, toWrite.limit());
            }
            try {
                ((AmqpChannelHandler) protonTransport.getContext()).write();
            } catch (IOException e) {
                // If the write fails, the transport's output side is closed with close_head.
                protonTransport.close_head();
            }
        }
    }

    // Getter
    public String getClientId() {
        return clientId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    /**
     * Each call returns the next value of this connection's message counter.
     */
    public int getNextMessageNum() {
        return messageSequence.getNextValue();
    }

    @Override
    public String toString() {
        return connectionName;
    }

}
