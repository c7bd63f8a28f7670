/*
 * On a worker thread, reads a cache file's JSON record into a fresh map and registers it with
 * AudioCacheService under the file's name, then sends one local broadcast per request. The
 * broadcast's action ends in the result word, and it carries the file name and the request's
 * merge-and-delete flag. read is also used directly by the updater. Cancellation only takes effect
 * once the read has finished: a map read after onDestroy is not registered.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads a cache file from the app's private files into a map registered under the file's name,
 * and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on every path, so a listener always hears back once per request; the
        // merge-and-delete flag defaults to false when the request lacks it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(AudioCacheService.CACHE_SERVICE_BROADCAST_CATEGORY)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * The map kept in the private file fileName, null when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        // All bytes are gathered before decoding, so a UTF-8 character split across two reads is
        // still decoded whole.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The size limit applies while reading: a file listing more entries than the default size
        // keeps only the last ones, and a dropped pinned entry's file is deleted without notice,
        // since no delete listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.putAll(new JSONObject(bytes.toString("UTF-8")).getJSONArray("items"));
        return map;
    }
}
