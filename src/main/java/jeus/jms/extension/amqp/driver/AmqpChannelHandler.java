package jeus.jms.extension.amqp.driver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.TransportException;

/**
 * Moves bytes between one accepted socket and its proton transport: what the socket holds goes
 * into the transport's tail, what the transport has to send goes from its head to the socket.
 * The handler is the transport's context.
 */
public final class AmqpChannelHandler implements Selectable {
    private static final JeusLogger logger = JeusLogger.getLogger(AmqpChannelHandler.class);

    private final SocketChannel channel;
    private final Transport transport;
    private final SelectionKey key;

    AmqpChannelHandler(Selector selector, SocketChannel channel, int ops, Transport transport) throws IOException {
        this.channel = channel;
        this.transport = transport;
        channel.configureBlocking(false);
        this.key = channel.register(selector, ops, this);
        transport.setContext(this);
    }

    /**
     * Reads what has arrived, lets the transport process it, and writes what is pending. Closes
     * the socket once the transport is closed or the connection breaks.
     */
    @Override
    public void selected() {
        try {
            if (transport.capacity() > 0) {
                ByteBuffer tail = transport.tail();
                int read = channel.read(tail);
                if (read > 0) {
                    transport.process();
                } else if (read < 0) {
                    transport.close_tail();
                }
            }
            write();
        } catch (IOException | TransportException e) {
            // a broken socket, or input that the transport refuses (a malformed frame)
            if (logger.isLoggable(JeusMessage_JMSAmqp._901_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._901_LEVEL, JeusMessage_JMSAmqp._901, e.getMessage());
            }
            transport.close_tail();
            transport.close_head();
        }
        if (transport.isClosed()) {
            key.cancel();
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Writes the transport's pending output as far as the socket takes it; the rest waits until
     * the socket is writable.
     */
    public void write() throws IOException {
        while (transport.pending() > 0) {
            ByteBuffer head = transport.head();
            int written = channel.write(head);
            if (written <= 0) {
                break;
            }
            transport.pop(written);
        }
        if (key.isValid()) {
            key.interestOps(transport.pending() > 0 ? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
        }
    }
}
