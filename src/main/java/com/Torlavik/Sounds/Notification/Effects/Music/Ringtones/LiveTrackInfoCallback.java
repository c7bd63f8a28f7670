package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * For a live stream: a status page that can't be read or parsed is remembered by the stream's uri,
 * so the next info of that stream skips the fetch.
 */
class LiveTrackInfoCallback extends TrackInfoCallback {
    LiveTrackInfoCallback(Audio466449 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    void onFailure(Exception e) {
        activity.lastErrorUri = item.uri;
        super.onFailure(e);
    }
}
