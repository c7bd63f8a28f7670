/*
 * Holds a playlist's tracks and settings, tracks the current track and moves it by previous and
 * advance according to the shuffle and repeat modes. The current track is kept as a position in
 * items while callers work in playing-order positions, so the getters and setters map between the
 * two lists through indexOf. PlaylistStore copies the fields to and from a JSON file in the app's
 * private storage, and PlaylistExpander assembles a new Playlist from resource arrays; both keep a
 * volatile state that another thread can set to CANCELLED to stop them between steps.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen and the order they play in. Indexes taken and returned by the methods
 * are positions in the playing order: shuffledItems under SHUFFLE, else items.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a user's previous or next; FINISHED is a track that played to its end.
     */
    public enum AdvanceReason {MANUAL, FINISHED}

    public String playlistId;
    public String name;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    /**
     * Class name of the screen that shows this playlist.
     */
    public String ownerName;
    /**
     * Asset folder in front of each asset track's uri; null for none.
     */
    public String folder;
    /**
     * trackFiles and trackTypes run parallel to the tracks PlaylistExpander adds; Playlist itself
     * only carries them to and from the store.
     */
    public List<String> trackFiles = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Used as the playing order only while it has as many entries as items; null or a stale size
     * falls back to items.
     */
    public List<AudioItem> shuffledItems;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Not read from or written to a PlaylistStore, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The current track as an index into items, so that it stays current when the order changes.
     */
    private int currentItem = -1;

    Playlist() {
    }

    /**
     * The playlist that store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // The lists are assigned, not copied, so this playlist and the store share them and a
        // change through one shows in the other; currentItem stays -1, leaving no current track.
        playlistId = store.playlistId;
        name = store.name;
        description = store.description;
        category = store.category;
        author = store.author;
        coverImage = store.coverImage;
        ownerName = store.ownerName;
        folder = store.folder;
        trackFiles = store.trackFiles;
        trackTypes = store.trackTypes;
        items = store.items;
        shuffledItems = store.shuffledItems;
        shuffleMode = store.shuffleMode;
        repeatMode = store.repeatMode;
        expandMode = store.expandMode;
    }

    private List<AudioItem> playingOrder() {
        // With items [A,B,C] and shuffledItems [C,A,B] under SHUFFLE, position 0 is C; under
        // SEQUENTIAL it is A.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null
                && items != null && shuffledItems.size() == items.size()) {
            return shuffledItems;
        }
        // A null items list acts as an empty order.
        return items != null ? items : Collections.<AudioItem>emptyList();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int i) {
        // Bounds come from items, which matches the playing order's size whenever the shuffled
        // list is used.
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? playingOrder().get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int i) {
        String uri = getUri(i);
        // An empty uri counts as not playable, as does an index outside the playlist.
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex() {
        // currentItem may point past the end after items shrinks; that reads as no current track.
        if (currentItem < 0 || currentItem >= size()) {
            return -1;
        }
        // Maps back into playing order: with currentItem 0 (A) and order [C,A,B] this gives 1.
        // indexOf finds the first equal element, so of two equal items the first is taken.
        return playingOrder().indexOf(items.get(currentItem));
    }

    /**
     * An index outside the playlist leaves no current track.
     */
    public void setCurrentIndex(int i) {
        // Maps the other way: in order [C,A,B], position 2 is B, stored as 1, its place in items.
        currentItem = isValidIndex(i) ? items.indexOf(playingOrder().get(i)) : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the track before the current one; before the first only ALL_TRACKS wraps to the
     * last. False for an empty playlist.
     */
    public boolean previous() {
        int i = getCurrentIndex();
        if (size() == 0) {
            return false;
        }
        // With no current track i is -1, so it takes the first-track branch as well.
        if (i > 0) {
            setCurrentIndex(i - 1);
        } else {
            // At the first of three tracks ALL_TRACKS moves to index 2; the other modes stay on
            // index 0 and still return true.
            setCurrentIndex(repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0);
        }
        return true;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A finished track is kept
     * under ONE_TRACK; after the last track ALL_TRACKS wraps to the first, the other modes stop
     * there (false, the current track unchanged). Without a current track the first one is next.
     */
    public boolean advance(AdvanceReason reason) {
        int i = getCurrentIndex();
        if (size() == 0) {
            return false;
        }
        if (i < 0) {
            setCurrentIndex(0);
        } else if (reason == AdvanceReason.FINISHED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (i + 1 < size()) {
            setCurrentIndex(i + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // After the last of three tracks under ALL_TRACKS, index 2 becomes 0.
            setCurrentIndex(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A new random order in shuffledItems; the current track stays current.
     */
    public void shuffle() {
        // A copy of items is shuffled, so items keep their order; currentItem indexes items and so
        // still names the same track at its new playing position.
        List<AudioItem> order = new ArrayList<>(items != null ? items : Collections.<AudioItem>emptyList());
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /**
     * The same playlist, perhaps in another version: the same playlistId.
     */
    public boolean matches(Playlist other) {
        // A null playlistId matches nothing, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Whether the screen that context is has saved its playlist file.
     */
    public static boolean isSaved(Context context) {
        // The file name comes from the context's simple class name, so a class Foo looks for
        // Foo_playlist.json.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Playlist keeps no static state, so there is nothing to reset before a comparison.
     */
    public static void reset() {
    }

    /**
     * A playlist's data kept as JSON in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState {PENDING, RUNNING, CANCELLED, FAILED, DONE}

        /**
         * volatile, so a CANCELLED set from another thread is seen by the read loop in load
         * between chunks.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long savedAtMillis;
        String playlistId;
        String name;
        String description;
        String category;
        String author;
        String coverImage;
        String ownerName;
        String folder;
        List<String> trackFiles = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        List<AudioItem> items = new ArrayList<>();
        List<AudioItem> shuffledItems;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            name = playlist.name;
            description = playlist.description;
            category = playlist.category;
            author = playlist.author;
            coverImage = playlist.coverImage;
            ownerName = playlist.ownerName;
            folder = playlist.folder;
            trackFiles = playlist.trackFiles;
            trackTypes = playlist.trackTypes;
            items = playlist.items;
            shuffledItems = playlist.shuffledItems;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            expandMode = playlist.expandMode;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file, IOException for one it can't read;
         * content that is not a playlist sets FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a fresh store moves to RUNNING; one already CANCELLED keeps that state and
            // reads nothing.
            if (state == StoreState.PENDING) {
                state = StoreState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel during reading returns before parsing, leaving every field as it was.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // savedAtMillis, the three lists and the three modes are required: a missing one
                // throws JSONException and sets FAILED, while the string fields default to null.
                savedAtMillis = json.getLong("savedAtMillis");
                playlistId = json.optString("playlistId", null);
                name = json.optString("name", null);
                description = json.optString("description", null);
                category = json.optString("category", null);
                author = json.optString("author", null);
                coverImage = json.optString("coverImage", null);
                ownerName = json.optString("ownerName", null);
                folder = json.optString("folder", null);
                trackFiles = strings(json.getJSONArray("trackFiles"));
                trackTypes = strings(json.getJSONArray("trackTypes"));
                items = audioItems(json.getJSONArray("items"));
                JSONArray shuffled = json.optJSONArray("shuffledItems");
                shuffledItems = shuffled != null ? audioItems(shuffled) : null;
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below also turns into FAILED.
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            } catch (JSONException | IllegalArgumentException e) {
                // Fields parsed before the failure keep their new values; the rest keep the old
                // ones.
                state = StoreState.FAILED;
                return;
            }
            // A cancel during parsing leaves CANCELLED instead of DONE, though the fields are
            // already replaced.
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Stamped before the JSON is built, so the stored value and this field agree.
            savedAtMillis = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAtMillis", savedAtMillis);
                // org.json drops a key whose value is null, so null strings are left out and load
                // reads them back as null through optString.
                json.put("playlistId", playlistId);
                json.put("name", name);
                json.put("description", description);
                json.put("category", category);
                json.put("author", author);
                json.put("coverImage", coverImage);
                json.put("ownerName", ownerName);
                json.put("folder", folder);
                json.put("trackFiles", new JSONArray(trackFiles));
                json.put("trackTypes", new JSONArray(trackTypes));
                json.put("items", toJson(items));
                if (shuffledItems != null) {
                    json.put("shuffledItems", toJson(shuffledItems));
                }
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("expandMode", expandMode.name());
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            // Set after the write finishes, whatever the state was, CANCELLED included.
            state = StoreState.DONE;
        }

        private static List<String> strings(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // JSON null entries come back as Java null, keeping the list's length and
                // positions.
                list.add(array.isNull(i) ? null : array.getString(i));
            }
            return list;
        }

        private static List<AudioItem> audioItems(JSONArray array) throws JSONException {
            List<AudioItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri, title and description are optional but type is required; an entry without
                // it throws JSONException and fails the whole load.
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), o.getString("type"));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                list.add(item);
            }
            return list;
        }

        private static JSONArray toJson(List<AudioItem> items) throws JSONException {
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.sourceType.name()));
            }
            return array;
        }
    }

    /**
     * Builds a playlist from its settings and the track resource arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {PENDING, RUNNING, CANCELLED, RESOURCES, DONE}

        public String playlistId;
        public String name;
        public String ownerName;
        public String description;
        public String category;
        public String author;
        public String coverImage;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Where the tracks come from, e.g. RESOURCES.
         */
        public ExpanderState source;
        /**
         * volatile, so a cancel from another thread is seen by the loop in addTracks and by build.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        private final List<String> trackFiles = new ArrayList<>();
        private final List<String> trackTypes = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // The fully qualified class name, unlike the simple name isSaved builds its file name
            // from.
            ownerName = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * One track per index of the parallel arrays; a missing title, description or type is
         * null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // files sets the count; cancel stops between tracks, keeping those already added. With
            // three files and two titles the third title is null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = at(types, i);
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                trackFiles.add(files[i]);
                trackTypes.add(type);
            }
            // Returns this so several resource arrays can be added in a row.
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies, so later addTracks calls don't change an already built playlist.
            playlist.trackFiles = new ArrayList<>(trackFiles);
            playlist.trackTypes = new ArrayList<>(trackTypes);
            playlist.items = new ArrayList<>(items);
            // Under SHUFFLE the playlist starts with a random order; otherwise shuffledItems stays
            // null and items is the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // build can run again and gives a fresh copy each time until a cancel.
            state = ExpanderState.DONE;
            return playlist;
        }
    }
}
