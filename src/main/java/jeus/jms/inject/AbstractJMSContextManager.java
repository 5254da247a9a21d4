/*
 * Caches one JMSContext per caller id, creating it on first request from the given
 * ConnectionFactory and returning that same instance on every later request for the id. When the
 * owning bean is destroyed, it closes every cached context and empties the cache. Subclasses only
 * supply the scope name through getType.
 */
package jeus.jms.inject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;

/**
 * Create a context && manage it's lifecycle as necessary
 */
public abstract class AbstractJMSContextManager implements Serializable {
    protected final Map<String, JMSContext> contexts = new HashMap<String, JMSContext>();

    /**
     * Synchronized so two callers with the same id cannot both miss the map and each create a
     * context. Credentials are passed only when userName is non-null, so a password given without
     * a user name is ignored.
     */
    public synchronized JMSContext getContext(final String id, final int sessionMode, final String userName, final String password, final ConnectionFactory connectionFactory) {
        JMSContext context = getContext(id);
        if (context == null) {
            context = userName == null ? connectionFactory.createContext(sessionMode) : connectionFactory.createContext(userName, password, sessionMode);
            contexts.put(id, context);
        }

        return context;
    }

    /**
     * Unsynchronized map read that returns null for an id not yet created or already cleared.
     */
    public JMSContext getContext(final String id) {
        return contexts.get(id);
    }

    @PreDestroy
    public synchronized void cleanup() {
        for (final JMSContext context : contexts.values()) {
            if (context != null) {
                try {
                    context.close();
                } catch (final Exception ignored) {
                    // handles context close
                    // state when expected we
                    // cant do anything for the
                    // exception
                }
            }
        }
        // Clearing after closing makes a later getContext for any id build a fresh context rather
        // than return a closed one.
        contexts.clear();
    }

    public abstract String getType();
}
