/*
 * Reads the tags of one bundled audio asset. The descriptor handed to fetch is owned by it and
 * closed once the tags have been read, whether or not reading succeeded.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded tags of a bundled asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length matter because an asset's descriptor can cover a wider
            // file, with the track lying inside it at that offset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return tags(retriever);
        } finally {
            // Releasing the retriever and closing the descriptor in finally runs on success and on
            // a thrown exception alike.
            retriever.release();
            fd.close();
        }
    }
}
