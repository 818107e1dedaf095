/*
 * Hands out increasing ints from one shared atomic counter, so concurrent callers never get the
 * same code.
 */
package net.mivorio.dev729177.app882080;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, counting up from 1000.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        // The counter starts again at 1000 whenever the process restarts.
        return NEXT_ID.getAndIncrement();
    }
}
