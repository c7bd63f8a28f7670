package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the screen at index of activity_000_classes: the string named
     * "<entry>_activity_title". -1, or an entry without such a string, gives the app's name.
     */
    static String nameFor(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
