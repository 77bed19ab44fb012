/*
 * Hands out a new int request code on each call, from any thread.
 */
package com.elrerex.cleanbanditsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent.getService returns an existing PendingIntent
 * when action, component and request code match, whatever the extras, so every PendingIntent that
 * carries its own extras takes a new code.
 */
public final class RequestCodes {
    /**
     * The counter starts at 0, so the first code is 1. It lasts only as long as the process, and
     * past Integer.MAX_VALUE incrementAndGet wraps to negative values.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
