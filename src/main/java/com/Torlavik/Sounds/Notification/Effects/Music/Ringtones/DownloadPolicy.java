package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * Downloads and cache deletes need the cache folder, which lives on external storage: it must
     * be mounted writable.
     */
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
