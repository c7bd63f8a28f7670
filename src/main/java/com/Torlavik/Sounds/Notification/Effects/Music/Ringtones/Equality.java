package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

final class Equality {
    private Equality() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
