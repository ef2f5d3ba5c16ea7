/*
 * Hands out ints from one shared atomic counter.
 */
package com.mivorio.dev842139.app993482;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ, so that one PendingIntent does not replace another.
 */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    /**
     * Starts at 1 and never repeats within a process, across threads too, until the int wraps.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
