package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner. Ads come from an ad service, which is not part of this project: this
 * class shows no ad, it only hides the empty ad container.
 */
final class AdBanner {
    private AdBanner() {
    }

    static void show(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
