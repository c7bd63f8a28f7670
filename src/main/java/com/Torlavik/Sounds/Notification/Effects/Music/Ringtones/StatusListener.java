/*
 * Callback that reports a cached file's new state, keyed by file name.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheItemState status);
}
