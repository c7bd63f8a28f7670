/*
 * Robolectric tests that drive the Audio466449 screen through helpers inherited from ScreenHelper
 * and check what a user would see: list rows, toasts, menu check states, share intents and the
 * repeat mode that AudioService reports. Each test calls launch() before it reads screen or host.
 * Several tests stop, destroy or restart the activity controller to show that a setting or a saved
 * playlist outlives the restart. Where a test needs a saved playlist, it writes one with
 * savePlaylist before launch, and the refresh test then checks the file and status that the screen
 * writes back.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScreenTest extends ScreenHelper {

    @Test
    public void listsTheSampleSoundsOrTheSavedPlaylist() throws Exception {
        launch();
        assertEquals(list("Chime", "Beep", "Alarm"), rows());
        assertEquals("Sounds", String.valueOf(screen.getSupportActionBar().getTitle()));

        // A second test instance lets this test launch a fresh screen after a playlist has been
        // saved, so the first screen's rows are not reused.
        ScreenHelper saved = new ScreenTest();
        savePlaylist(RuntimeEnvironment.getApplication(), item("beep.wav", "Saved beep", "asset"));
        // Sharing the host makes both launches use one environment, so the second screen picks up
        // the playlist that was just saved.
        saved.host = host;
        saved.launch();
        assertEquals(list("Saved beep"), saved.rows());
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
        launch();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The current colour filter is kept as the "off" baseline: turning shuffle on must change
        // it, and turning it off must restore an equal value.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // Each click moves repeat to the next of three states: the current sound, then all sounds,
        // then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // These menu choices set the modes that must persist. The screen is then destroyed and
        // launched again, and both menu items must come back checked with AudioService reporting
        // ALL_TRACKS.
        select(optionsMenu(), R.id.repeat_mode_all);
        select(optionsMenu(), R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        launch();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack() throws Exception {
        launch();
        select(optionsMenu(), R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Row index 2 is Alarm, the third sample row, so its shared text differs from that of the
        // playing track, Chime.
        contextMenu(2, "Share");
        assertEquals("Listening to Alarm", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheSavedListAndRestartReloadsIt() throws Exception {
        savePlaylist(RuntimeEnvironment.getApplication(), item("beep.wav", "Old beep", "asset"));
        launch();
        assertEquals(list("Old beep"), rows());
        Menu menu = optionsMenu();
        // Calling onOptionsItemSelected directly keeps the same menu object. That lets the test
        // see the refresh action view expanded while the rebuild is pending and collapsed once
        // host.pump() has run the queued work.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.pump();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(list("Chime", "Beep", "Alarm"), rows());
        // The refresh replaces the saved list with the three samples and writes them to
        // Audio466449_playlist.json, which a separate PlaylistStore reads back.
        assertEquals(PlaylistStatus.SAVED, Audio466449_PlaylistManager.readStatus(screen));

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(screen, "Audio466449_playlist.json");
        assertEquals(3, store.items.size());

        controller.stop();
        host.pump();
        // The recorder is registered after stop and before restart, so exactly one PLAYLIST_LOADED
        // broadcast shows that the restart reloaded the list once.
        java.util.List<Intent> loaded = record(screen, PREFIX + "Audio466449.PlaylistManager.broadcast.PLAYLIST_LOADED");
        controller.restart();
        host.pump();
        assertEquals(1, loaded.size());
        assertEquals(list("Chime", "Beep", "Alarm"), rows());
    }

    @Test
    public void gotoCurrentTrackToastsAndTheListDropsItsAdapterWhenDetached() throws Exception {
        launch();
        select(optionsMenu(), R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        DetachingRecyclerView rows = (DetachingRecyclerView) list();
        // Removing the list from its parent detaches it, and the DetachingRecyclerView must drop
        // its adapter at that point.
        assertTrue(rows.getAdapter() != null);
        ((ViewGroup) rows.getParent()).removeView(rows);
        assertNull(rows.getAdapter());
    }
}
