/*
 * Runs the AMQP listener's event loop on one thread: each pass runs tasks queued by other threads,
 * dispatches all pending proton events from the shared collector, then waits on the NIO selector
 * and calls selected() on each ready Selectable. Each event goes first to the driver itself, whose
 * onTransport makes the transport's AmqpChannelHandler move bytes, then to the handshaking and
 * flow-control handlers, and last to the handler given to the constructor. The loop ends once the
 * selector has no keys left.
 */
package jeus.jms.extension.amqp.driver;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Handler;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.reactor.FlowController;
import org.apache.qpid.proton.reactor.Handshaker;
import org.apache.qpid.proton.reactor.impl.IO;
import org.apache.qpid.proton.reactor.impl.IOImpl;

public final class AmqpDriver extends BaseHandler implements Runnable {

    private static final JeusLogger logger = JeusLogger.getLogger(AmqpDriver.class);

    /**
     * Shared by every driver; AmqpAcceptor also uses it to open its server socket.
     */
    private static final IO ioCreator = new IOImpl();

    private final Collector collector;
    private final ArrayList<Handler> handlers;
    private final Selector selector;
    /**
     * Concurrent because execute() adds from any thread while only run() polls.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public AmqpDriver(Collector collector, Handler handler) throws IOException {
        this.collector = collector;
        handlers = new ArrayList<>();
        selector = ioCreator.selector();

        handlers.add(new Handshaker());
        handlers.add(new FlowController());
        handlers.add(handler);
    }

    public static IO getIoCreator() {
        return ioCreator;
    }

    public void listen(int port) throws IOException {
        try {
            new AmqpAcceptor(selector, collector, port);
        } catch (IOException | RuntimeException e) {
            selector.close();
            throw e;
        }
    }

    /**
     * Queues the task for the driver's thread and wakes the selector.
     */
    public void execute(Runnable task) {
        tasks.add(task);
        selector.wakeup();
    }

    @Override
    public void run() {
        //noinspection InfiniteLoopStatement
        while (true) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            processEvents();
            try {
                selector.selectNow();
                if (!selector.keys().isEmpty()) {
                    // block until something gets ready or a task is queued
                    selector.selectedKeys().clear();
                    // selectNow clears any earlier wakeup, so the queue is checked after it: a
                    // task added after this check still makes select() return through execute's
                    // wakeup.
                    if (tasks.isEmpty()) {
                        selector.select();
                    }

                    // process keys with IO
                    for (SelectionKey key : selector.selectedKeys()) {
                        Selectable selectable = (Selectable) key.attachment();
                        selectable.selected();
                    }
                } else {
                    // no reception if no keys
                    selector.close();
                    return;
                }
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._901_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._901_LEVEL, JeusMessage_JMSAmqp._901, e.getMessage());
                }
            }
        }
    }

    private void processEvents() {
        Event ev;
        //noinspection InfiniteLoopStatement
        while (true) {
            // peek keeps the event in place until every handler has seen it, then pop moves on;
            // events raised while dispatching join the queue and are handled in this same call.
            ev = collector.peek();
            if (ev == null) {
                return;
            }
            dispatchEvent(ev, this);
            for (Handler h: handlers) {
                dispatchEvent(ev, h);
            }
            collector.pop();
        }
    }

    private void dispatchEvent(Event ev, Handler h) {
        if (logger.isLoggable(JeusMessage_JMSAmqp._6_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._6_LEVEL, JeusMessage_JMSAmqp._6, ev.getEventType(),
                    h.getClass().getSimpleName());
        }
        ev.dispatch(h);
    }

    public void addHandler( Handler handler) {
        handlers.add(handler);
    }

    public void onTransport(Event evt) {
        Transport transport = evt.getTransport();
        AmqpChannelHandler ch = (AmqpChannelHandler) transport.getContext();
        ch.selected();
    }
}
