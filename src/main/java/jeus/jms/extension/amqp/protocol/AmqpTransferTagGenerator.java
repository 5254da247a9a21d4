package jeus.jms.extension.amqp.protocol;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Delivery tags of a sender. A tag returned once its delivery is settled is handed out again, so
 * the tags in use stay few and short.
 */
final class AmqpTransferTagGenerator {
    private static final int MAX_POOLED = 1024;

    private final Deque<byte[]> pool = new ArrayDeque<byte[]>();
    private long nextTag;

    public synchronized byte[] getNextTag() {
        byte[] tag = pool.pollFirst();
        if (tag != null) {
            return tag;
        }
        long value = nextTag++;
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        tag = new byte[length];
        for (int i = length - 1; i >= 0; i--, value >>>= 8) {
            tag[i] = (byte) value;
        }
        return tag;
    }

    public synchronized void returnTag(byte[] tag) {
        if (pool.size() < MAX_POOLED) {
            pool.addLast(tag);
        }
    }
}
