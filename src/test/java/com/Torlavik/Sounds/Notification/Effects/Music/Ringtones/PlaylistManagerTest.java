/*
 * Exercises the playlist manager service through intents. Load reports whether the saved playlist
 * file is fresh, stale, missing or broken; expand builds a playlist from resource arrays and can
 * save it; save writes the loaded playlist; and cancel stops a queued load. Each request goes
 * through startService and host.pump. The test then reads the status the manager stored and the
 * local broadcasts recorded since setUp, in the order they were sent.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

public class PlaylistManagerTest extends ScreenHelper {
    /**
     * Prefix of the manager's action and broadcast names. EXTRA is the prefix of the request and
     * broadcast extra keys.
     */
    private static final String MANAGER = PREFIX + "Audio466449.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // run and the cancel test pump this host, so it is created before any request is made.
        host = new Host();
        // Registered once per test, so broadcasts collects every result from all of that test's
        // requests, in order.
        broadcasts = record(app, MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
    }

    private Intent request(String action, String filename) {
        return new Intent(MANAGER + "action." + action, null, app, Audio466449_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Returns the status that readStatus gives back after the queued work has run, not a value
     * carried by a broadcast.
     */
    private PlaylistStatus run(Intent intent) {
        app.startService(intent);
        host.pump();
        return Audio466449_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadReportsFreshStaleNotFoundNoNameAndNoPlaylist() throws Exception {
        // Nothing has been saved under p.json, so the load finds no file.
        assertEquals(PlaylistStatus.NOT_FOUND, run(request("LOAD", "p.json")));
        savePlaylist(app, item("beep.wav", "Beep", "asset"));
        assertEquals(PlaylistStatus.FRESH, run(request("LOAD", "Audio466449_playlist.json")));
        assertEquals("Beep", Audio466449_PlaylistManager.getLoadedPlaylist().getItem(0).title);

        // Saved 25 hours ago: past the default age of one day.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("Audio466449_playlist.json").toPath()), "UTF-8"));
        // 25 * 3600 * 1000 is 90,000,000 ms, or 25 hours. The file is rewritten with only this
        // field changed.
        json.put("savedAtMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (OutputStream out = app.openFileOutput("Audio466449_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.STALE, run(request("LOAD", "Audio466449_playlist.json")));
        // The intent from createLoadIntent loads the same 25-hour-old file as FRESH, where the
        // bare LOAD request above gave STALE.
        assertEquals(PlaylistStatus.FRESH, run(Audio466449_PlaylistManager.createLoadIntent(app, "Audio466449_playlist.json")));
        // An empty file name yields ERROR_LOADING with an ERROR broadcast. A file that isn't a
        // playlist, below, yields ERROR_LOADING with PLAYLIST_NOT_LOADED instead.
        assertEquals(PlaylistStatus.ERROR_LOADING, run(request("LOAD", "")));
        try (OutputStream out = app.openFileOutput("Audio466449_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, run(request("LOAD", "Audio466449_playlist.json")));
        // There is one broadcast per load: not found, fresh, stale, fresh again, empty name,
        // unparsable file. Entries 2 and 5 carry their status as text.
        assertEquals(list("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR",
                "PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(5).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesThenSaveWritesTheLoadedPlaylist() throws Exception {
        // The seed supplies the playlist's id, name and description. Expanding keeps the
        // description and adds the tracks from the four arrays in array order.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("Audio466449/playlist_0", "Sounds");
        seed.description = "seed";
        Audio466449_PlaylistManager.setLoadedPlaylist(seed.build());
        Intent expand = request("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio466449_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio466449_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio466449_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio466449_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING, the request sends two broadcasts, expanded then saved, and
        // its final status is SAVED.
        assertEquals(PlaylistStatus.SAVED, run(expand));
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = Audio466449_PlaylistManager.getLoadedPlaylist();
        assertEquals("seed", expanded.description);
        assertEquals(list("chime.wav", "beep.wav", "alarm.wav"), expanded.trackFiles);

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "expanded.json");
        // Reading expanded.json back gives the same items, so the save wrote what was expanded.
        assertEquals(expanded.items, store.items);

        // With no loaded playlist, expand and save each fail with their own status. Setting the
        // playlist back lets the save succeed.
        Audio466449_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand));
        assertEquals(PlaylistStatus.ERROR_SAVING, run(request("SAVE", "again.json")));
        Audio466449_PlaylistManager.setLoadedPlaylist(expanded);
        assertEquals(PlaylistStatus.SAVED, run(request("SAVE", "again.json")));
    }

    @Test
    public void cancelStopsTheQueuedLoad() throws Exception {
        savePlaylist(app, item("beep.wav", "Beep", "asset"));
        Audio466449_PlaylistManager manager = host.service(Audio466449_PlaylistManager.class);
        // Both starts are queued, with start ids 1 and 2, before anything runs, so the cancel
        // arrives while the load is still waiting.
        manager.onStartCommand(request("LOAD", "Audio466449_playlist.json"), 0, 1);
        manager.onStartCommand(request("CANCEL", null), 0, 2);
        host.pump();
        // The cancelled load sends only an ERROR broadcast. The next load of the same file is
        // FRESH, so a cancel doesn't block later requests.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio466449_PlaylistManager.readStatus(app));
        assertEquals(list("ERROR"), actions(broadcasts));
        assertEquals(PlaylistStatus.FRESH, run(request("LOAD", "Audio466449_playlist.json")));
    }
}
