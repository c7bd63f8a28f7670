package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * States of the playlist manager, stored by name in its preferences and broadcast with its errors.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
