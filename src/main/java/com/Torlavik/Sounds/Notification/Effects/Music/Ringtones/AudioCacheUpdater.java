/*
 * Handles only the SET_DOWNLOADED action, and other intents end without a broadcast. It finds the
 * cache map to change, first among registered maps, then on disk, else a new empty one. It marks
 * the key as downloaded at the given path and rewrites the file, all on the inherited foreground
 * worker thread. The broadcast carries every extra of the request, so a receiver can tell which
 * download it answers.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that file is not the active one,
 * then reports SAVED, ERROR or CANCELLED with the request's extras. Like the saver, it writes in the
 * foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String PREFIX = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            // When a registered map is found, the change also lands in that in-memory map, not
            // only in the file.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // A cancelled request writes nothing; an empty or missing file name leaves the result
            // at ERROR.
            if (cancelled) {
                result = "CANCELLED";
            } else if (fileName != null && !fileName.isEmpty()) {
                // Each setter creates the entry for key if absent. It ends up pinned, holding
                // path, with state DOWNLOADED, before the whole map is written out.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // The action ends in SAVED, CANCELLED or ERROR.
        Intent broadcast = new Intent(PREFIX + "broadcast." + result)
                .addCategory(AudioCacheService.CACHE_SERVICE_BROADCAST_CATEGORY);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
