/*
 * Reads the stored player kind from private shared preferences, with STREAM as the default when
 * nothing is stored.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player kind, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
