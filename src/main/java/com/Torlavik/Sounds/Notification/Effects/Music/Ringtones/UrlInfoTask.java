/*
 * Runs on the task's background thread. fetch opens the URL with empty request headers, reads the
 * tags through the base class's helper, and releases the retriever even when reading throws. Any
 * exception is reported through the callback's failure path.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a track at a URL.
 */
class UrlInfoTask extends TrackInfoTask<String> {
    UrlInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return tags(retriever);
        } finally {
            retriever.release();
        }
    }
}
