/*
 * Tracks the audio cache's entries by source URI and keeps them within a size limit. Every setter
 * goes through obtain, so it creates an entry the first time a URI is named. Once the map holds
 * more than size entries, put evicts the eldest ones, deleting their files if pinned. Status
 * changes are reported to statusListener outside the lock. toJson and putAll give the record that
 * the saver writes and the loader reads back, in recency order.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by source URI. It holds at most size entries and drops the least
 * recently used past that, deleting a cached entry's file. The cache sync task reads and writes it
 * from a background thread, hence synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fileName, String fullPath, boolean deleted);
    }

    /**
     * With a size of 0, any entry put into this map is evicted again at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible and set from outside; notifyStatus reads it once into a local so it is not
     * read twice between the check and the call.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int size;
    /**
     * In access order, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Any setter therefore adds an entry for an unknown URI, which can evict another. A lookup of
     * a known URI counts as a use and moves it to the most recent end.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    /**
     * Entries are keyed by item.fileName. The eviction loop walks from the least recently used.
     * Example with size 2 holding A then B: putting C gives three entries, so A is removed; if A
     * was pinned with a non-empty path, its file is deleted and the listener is told whether
     * deletion worked.
     */
    private void put(CacheItem item) {
        items.put(item.fileName, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > size && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            if (dropped.pinned && dropped.path.length() > 0) {
                boolean deleted = new File(dropped.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(dropped.fileName, dropped.path, deleted);
                }
            }
        }
    }

    /**
     * containsKey does not count as a use, so unlike the getters below it leaves the recency order
     * unchanged.
     */
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        // An entry that is missing or not pinned both give false.
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).pinned = cached;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path != null ? path : "";
    }

    /**
     * A path in the cache directory named after the URI's file name, with "-1", "-2", ... before the
     * extension while that name is taken on disk or by another entry.
     */
    public synchronized String createPath(String uri) {
        String name = getFile(uri);
        if (name.isEmpty()) {
            name = "audio";
        }
        // dot > 0 keeps a leading-dot name whole. ".mix" has no extension, so its variants are
        // ".mix-1", ".mix-2" and so on.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + R.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * The file name of the URI's path, "" when it has none.
     */
    public String getFile(String uri) {
        // Uri.parse lets "a/b.mp3?x=1" yield "b.mp3", because the query is not part of the path.
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return segment != null ? segment : "";
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Callers get a non-null item even for an unknown URI, and no entry is created for it.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getItemState(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheItemState state) {
        // Only the update happens under the lock. The listener is called after the lock is
        // released, so it runs without holding this map's monitor.
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    private void notifyStatus(String uri, CacheItem.CacheItemState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Takes over the entries of other that this map lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        List<CacheItem> entries;
        // other's entries are copied under other's own lock. The same CacheItem objects are then
        // shared by both maps, and this map's entries win on duplicate keys.
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : entries) {
            // Each taken-over entry passes through put, so merging can push this map past its
            // limit and evict its own oldest entries.
            if (!items.containsKey(item.fileName)) {
                put(item);
            }
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterates in access order, least recent first, so putAll, which puts the entries back in
        // the same order, restores their recency.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", item.fileName).put("path", item.path)
                    .put("pinned", item.pinned).put("progress", item.progress).put("state", item.state.name()));
        }
        return array;
    }

    synchronized void putAll(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("uri"));
            item.path = o.optString("path", "");
            item.pinned = o.optBoolean("pinned");
            item.progress = o.optInt("progress");
            // A missing path, pinned, progress or state defaults to "", false, 0 and NONE. A state
            // name that is not a constant makes valueOf throw IllegalArgumentException.
            item.state = CacheItem.CacheItemState.valueOf(o.optString("state", "NONE"));
            put(item);
        }
    }
}
