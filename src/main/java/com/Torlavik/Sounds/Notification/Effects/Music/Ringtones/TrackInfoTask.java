package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it, or the failure, to its callback on
 * the main thread unless cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TrackInfoCallback callback;
    private Exception failure;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract TrackMetadata fetch(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... sources) {
        try {
            return fetch(sources[0]);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata metadata) {
        if (isCancelled()) {
            return;
        }
        if (failure != null) {
            callback.onFailure(failure);
        } else {
            callback.onResult(metadata);
        }
    }

    /**
     * The embedded tags: empty() when there are none, else title, artist, album and year on one
     * line as the description, and the bit rate in kbit/s.
     */
    static TrackMetadata tags(MediaMetadataRetriever retriever) {
        StringBuilder line = new StringBuilder();
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && !value.isEmpty()) {
                line.append(line.length() > 0 ? ", " : "").append(value);
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (line.length() == 0 && bitrate == null) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.description = line.toString();
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        return metadata;
    }
}
