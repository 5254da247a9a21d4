package jeus.jms.extension.amqp.protocol;

import java.util.ArrayList;
import java.util.List;

import jeus.util.logging.JeusLogger;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Sender;

/**
 * The common part of the sender and receiver links of a session. The link is the proton link's
 * context while it is open; closing it runs the close actions once.
 */
public abstract class AmqpAbstractLink<T extends Link> implements AmqpLink {
    protected static final JeusLogger logger = JeusLogger.getLogger(AmqpAbstractLink.class);

    protected final AmqpSession session;
    protected final T protonLink;
    protected String destinationName;

    private final List<Runnable> closeActions = new ArrayList<Runnable>();
    private boolean closed;

    protected AmqpAbstractLink(AmqpSession session, T protonLink) {
        this.session = session;
        this.protonLink = protonLink;
    }

    public T getEndpoint() {
        return protonLink;
    }

    public AmqpSession getSession() {
        return session;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void open() {
        protonLink.setContext(this);
        protonLink.open();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (Runnable action : closeActions) {
            action.run();
        }
        protonLink.setContext(null);
        protonLink.close();
        protonLink.free();
    }

    @Override
    public void close(ErrorCondition condition) {
        // The links close with a condition only when their attach is refused: the attach that
        // answers then carries no terminus, which tells the peer that the link was not made.
        if (protonLink instanceof Sender) {
            protonLink.setSource(null);
        } else {
            protonLink.setTarget(null);
        }
        protonLink.setCondition(condition);
        close();
    }

    @Override
    public void detach() {
        if (closed) {
            return;
        }
        closed = true;
        for (Runnable action : closeActions) {
            action.run();
        }
        protonLink.setContext(null);
        protonLink.detach();
        protonLink.free();
    }

    @Override
    public void addCloseAction(Runnable action) {
        closeActions.add(action);
    }

    @Override
    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }
}
