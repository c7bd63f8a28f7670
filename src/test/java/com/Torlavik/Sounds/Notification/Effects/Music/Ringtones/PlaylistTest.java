/*
 * Checks the Playlist model without the screen: shuffling and its index mapping, how advance and
 * previous follow each repeat mode at the ends of the list, and the JSON store's round trip and
 * failures. Playlists are built with PlaylistExpander, and the store tests save to and read from
 * the app's private files.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Adds one track per loop pass, with files t0.wav, t1.wav and so on and titles T0, T1 and so
     * on. Each track has description "d" and source type asset.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        for (int i = 0; i < tracks; i++) {
            expander.addTracks(new String[]{"t" + i + ".wav"}, new String[]{"T" + i}, new String[]{"d"}, new String[]{"asset"});
        }
        expander.repeatMode = mode;
        return expander.build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndTheOrderFollowsTheMode() {
        Playlist p = playlist(20, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With SHUFFLE set, getItem and getCurrentIndex read the shuffled order: index 0 is the
        // first shuffled item, and the current index is wherever T3 landed.
        p.shuffle();
        assertEquals("T3", p.getCurrentItem().title);
        assertEquals(p.shuffledItems.get(0), p.getItem(0));
        assertEquals(p.shuffledItems.indexOf(p.items.get(3)), p.getCurrentIndex());
        // Switching back to SEQUENTIAL maps the current index back to 3, and getItem reads the
        // original order again.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(3, p.getCurrentIndex());
        assertEquals("T4", p.getItem(4).title);
    }

    @Test
    public void advanceAtTheLastTrackFollowsTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, a finished last track makes advance return false, and the index stays
        // at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.FINISHED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays the same track only when it finished; a MANUAL advance still moves to
        // the next row.
        assertTrue(one.advance(Playlist.AdvanceReason.FINISHED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: advance goes past the last row (2) to 0, and previous goes
        // from 0 back to 2.
        assertTrue(all.advance(Playlist.AdvanceReason.FINISHED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        off.setCurrentIndex(0);
        // With repeat off, previous at the first row stays at 0.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        // An index past the three tracks is accepted, and getCurrentItem then returns null instead
        // of throwing.
        off.setCurrentIndex(7);
        assertNull(off.getCurrentItem());
    }

    @Test
    public void storeRoundTripAndItsFailures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        p.folder = "sounds";
        p.items.get(1).artist = "Artist";
        // Saves with a store built from the playlist, then reads the file into a new store and
        // builds a Playlist from it.
        new Playlist.PlaylistStore(p).save(app, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        Playlist loaded = new Playlist(store, app);
        assertEquals(p.items, loaded.items);
        assertEquals(p.trackFiles, loaded.trackFiles);
        assertEquals("sounds", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // matches holds between the loaded copy and the original, and the folder, artist and
        // repeat mode all survive the round trip.
        assertTrue(loaded.matches(p));

        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
        // Unparsable content doesn't throw; load marks the store FAILED.
        bad.load(app, "bad.json");
        assertEquals(Playlist.PlaylistStore.StoreState.FAILED, bad.state);
        try {
            // A missing file throws FileNotFoundException instead of setting a state.
            new Playlist.PlaylistStore().load(app, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
