package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code at each call, so PendingIntents made with them never replace one
 * another.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
