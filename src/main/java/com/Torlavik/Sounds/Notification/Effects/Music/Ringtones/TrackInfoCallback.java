/*
 * Forwards a track info task's outcome to the screen for the item the callback was made for. A
 * failure shows the shared empty metadata and no error.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Hands a track info task's result to the screen.
 */
class TrackInfoCallback {
    final Audio466449 activity;
    final AudioItem item;

    TrackInfoCallback(Audio466449 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    void onFailure(Exception e) {
        activity.showTrackInfo(item, TrackMetadata.empty());
    }
}
