package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A track's metadata as the track info dialog shows it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String description = "";
    /**
     * Non-zero while the stream is up.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * In kbit/s.
     */
    int bitrate;

    /**
     * The one instance that means "no metadata".
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getDescription() {
        return description != null ? description : "";
    }
}
