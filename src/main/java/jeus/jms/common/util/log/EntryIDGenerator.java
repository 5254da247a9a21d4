/*
 * Hands out increasing long IDs from one process-wide atomic counter seeded from the clock.
 */
package jeus.jms.common.util.log;

import java.util.concurrent.atomic.AtomicLong;

public class EntryIDGenerator {
    private static final long MAX_ENTRY_LIFETIME_IN_MILLIS = 100000000000L;
    private static final int DIGIT_MULTIPLIER = 100000;

    /**
     * Seed example: a clock value of 12345 after the 1e11 modulo, times 100000, gives 1234500000,
     * so the first ID is 1234500001.
     */
    private static final AtomicLong entryIDGenerator = new AtomicLong((System.currentTimeMillis() % MAX_ENTRY_LIFETIME_IN_MILLIS)
            * DIGIT_MULTIPLIER);

    public static long createID() {
        return entryIDGenerator.incrementAndGet();
    }
}
