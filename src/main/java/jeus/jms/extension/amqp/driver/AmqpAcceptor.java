/*
 * Listens for AMQP clients on a non-blocking server socket registered with the driver's selector.
 * When the driver finds the accept key ready it calls selected(), which accepts a socket, creates
 * a proton Connection that posts its events to the shared collector, and hands the socket to an
 * AmqpChannelHandler with a SASL server transport bound to that connection.
 */
package jeus.jms.extension.amqp.driver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.SaslListener;
import org.apache.qpid.proton.engine.Transport;

public final class AmqpAcceptor implements Selectable {

    private static final JeusLogger logger = JeusLogger.getLogger(AmqpAcceptor.class);

    private final Collector collector;
    private final Selector selector;
    private final ServerSocketChannel socket;

    /**
     * The acceptor is not stored by its caller; the selection key's attachment is how the driver
     * reaches it again.
     */
    AmqpAcceptor(Selector selector, Collector collector, int port) throws IOException {
        this.collector = collector;
        this.selector = selector;

        socket = AmqpDriver.getIoCreator().serverSocketChannel();
        try {
            socket.configureBlocking(false);
            socket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            socket.bind(new InetSocketAddress(port));
            socket.register(selector, SelectionKey.OP_ACCEPT, this);
        } catch (IOException | RuntimeException e) {
            // A failed setup closes the channel before the original error is rethrown, with any
            // close error added to it as suppressed.
            try {
                socket.close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }

    @Override
    public void selected() throws IOException {
        SocketChannel sock = socket.accept();
        if (logger.isLoggable(JeusMessage_JMSAmqp._2_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._2_LEVEL, JeusMessage_JMSAmqp._2, sock);
        }
        Connection conn = Connection.Factory.create();
        // Collecting into the driver's collector is what brings this connection's events to the
        // driver's processEvents and, through it, to AmqpServer.
        conn.collect(collector);

        // Setup transport for the accepted socket
        Transport transport = makeTransport(conn);
        new AmqpChannelHandler(selector, sock, SelectionKey.OP_READ, transport);
    }

    private Transport makeTransport(Connection conn) {
        Transport transport = Transport.Factory.create();
        Sasl sasl = transport.sasl();
        // Only ANONYMOUS is offered, and onSaslInit answers every init with PN_SASL_OK.
        sasl.setMechanisms("ANONYMOUS");
        sasl.server();
        // The outcome goes out once the client has chosen its mechanism: a client that gets it
        // before its init never opens the connection.
        sasl.setListener(new SaslListener() {
            public void onSaslInit(Sasl s, Transport t) { s.done(Sasl.PN_SASL_OK); }
            public void onSaslResponse(Sasl s, Transport t) { }
            public void onSaslMechanisms(Sasl s, Transport t) { }
            public void onSaslChallenge(Sasl s, Transport t) { }
            public void onSaslOutcome(Sasl s, Transport t) { }
        });

        // bind transport to connection
        transport.bind(conn);
        return transport;
    }
}
