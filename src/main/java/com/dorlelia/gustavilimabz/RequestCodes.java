package com.dorlelia.gustavilimabz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a fresh one each call, so that no two PendingIntents are merged.
 */
final class RequestCodes {

    /**
     * Counts up from 1000, so the first code is 1001. The count lasts only as long as the process.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
