package jeus.jms.extension.amqp;

import java.util.AbstractMap;
import java.util.Map;

import org.apache.qpid.proton.amqp.DescribedType;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;

/**
 * The AMQP names the listener understands and the mapping of a terminus to a destination name.
 */
public final class AmqpSupport {
    /** Descriptors of the JMS selector filter, by symbol and by code. */
    public static final Object[] JMS_SELECTOR_FILTER_IDS = new Object[] {
            Symbol.valueOf("apache.org:selector-filter:string"), UnsignedLong.valueOf(0x0000468C00000004L) };

    /** Descriptors of the no-local filter, by symbol and by code. */
    public static final Object[] NO_LOCAL_FILTER_IDS = new Object[] {
            Symbol.valueOf("apache.org:no-local-filter:list"), UnsignedLong.valueOf(0x0000468C00000003L) };

    public static final Symbol DELAYED_DELIVERY = Symbol.valueOf("DELAYED_DELIVERY");

    private AmqpSupport() {
    }

    /**
     * @return the first filter whose descriptor is one of the ids, or null
     */
    public static Map.Entry<Symbol, DescribedType> findFilter(Map<Symbol, Object> filters, Object[] filterIds) {
        if (filters == null) {
            return null;
        }
        for (Map.Entry<Symbol, Object> filter : filters.entrySet()) {
            if (filter.getValue() instanceof DescribedType) {
                DescribedType described = (DescribedType) filter.getValue();
                for (Object id : filterIds) {
                    if (id.equals(described.getDescriptor())) {
                        return new AbstractMap.SimpleImmutableEntry<Symbol, DescribedType>(filter.getKey(), described);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The destination a consumer reads: the source's address, which must be given.
     */
    public static String createDestination(Source source) throws AmqpProtocolException {
        if (source == null || source.getAddress() == null) {
            throw new AmqpProtocolException("amqp:invalid-field", "The source has no address.");
        }
        return source.getAddress();
    }

    /**
     * The destination a producer writes to: the target's address, or null for an anonymous
     * producer whose messages name their own destination.
     */
    public static String createDestination(Target target) throws AmqpProtocolException {
        if (target == null) {
            throw new AmqpProtocolException("amqp:invalid-field", "The link has no target.");
        }
        return target.getAddress();
    }
}
