package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user there is no track to show info of.
 */
class NoTrackRunnable implements Runnable {
    private final Audio466449 activity;

    NoTrackRunnable(Audio466449 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio466449.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.no_track, Toast.LENGTH_LONG).show();
    }
}
