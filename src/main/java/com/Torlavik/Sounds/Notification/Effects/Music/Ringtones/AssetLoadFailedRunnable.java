package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Shows a track's info without metadata when its asset can't be opened.
 */
class AssetLoadFailedRunnable implements Runnable {
    private final Audio466449 activity;
    private final AudioItem item;

    AssetLoadFailedRunnable(Audio466449 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.showTrackInfo(item, TrackMetadata.empty());
    }
}
