/*
 * In a foreground service, serialises the map that AudioCacheService has registered under a file
 * name into that private file as {"items": [...]}. It then sends a local broadcast whose action
 * ends in the result. Requests queue on the IntentService worker. Each start first puts up the
 * low-importance notification, and onDestroy both flags cancellation and removes it. write is
 * static and package-visible so the updater can reuse it.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file, in the foreground, and reports
 * SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
    /**
     * Distinct from the playback service's notification id, 1.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Package-visible and volatile: the subclass reads it on the worker thread, while onDestroy
     * sets it on the main thread.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass give its worker thread its own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before the intent is queued for onHandleIntent, so the
        // service is in the foreground before any work begins.
        startForeground(NOTIFICATION_ID, notification());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or when writing throws.
        String result = "ERROR";
        // Checked before writing, so a request that is still queued when the service is destroyed
        // writes nothing.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(AudioCacheService.CACHE_SERVICE_BROADCAST_CATEGORY)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The whole text is built before the file is opened, so a JSONException from toJson leaves
        // the existing file untouched.
        String text = new JSONObject().put("items", map.toJson()).toString();
        // MODE_PRIVATE replaces the file's previous contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The notification shown while the cache is written, on the audio cache's channel.
     */
    private Notification notification() {
        // Channels only exist from API 26 on; below that, the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build();
    }
}
