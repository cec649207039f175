package net.rendavo.yawmalqiyamah.mohamadalarefe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ for the life of the process.
 */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
