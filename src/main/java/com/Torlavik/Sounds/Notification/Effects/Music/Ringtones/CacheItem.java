package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache, keyed by its source URI.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The entry's key: the source URI.
     */
    public String fileName;
    /**
     * Where the downloaded file is or goes.
     */
    public String path = "";
    /**
     * The file is downloaded and kept.
     */
    public boolean pinned;
    public int progress;
    public CacheItemState state = CacheItemState.NONE;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The entry of a URI the cache doesn't know.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
