package com.ixralia.asiangamemeraihbintang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes no other PendingIntent of this process has used.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
