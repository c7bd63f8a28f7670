/*
 * Drives the sounds screen and its AudioService through Robolectric to check playback. It covers
 * how a row tap starts a track, how the foreground notification leads back to the screen, how the
 * on-screen controls and options menu change the service state, how an unplayable track reports an
 * error, how play intents pick a track by index, and how TimeFormatter turns milliseconds into
 * clock text. Each test launches the screen through ScreenHelper and calls host.pump after each
 * action, so queued work runs before the assertions read the service or the views.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PlaybackTest extends ScreenHelper {

    /**
     * Looks the service up through the host on every call, so it returns whichever instance is
     * running after a relaunch.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The position is an adapter position. The row's view holder must be laid out, or
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tappingARowPlaysItAndTheNotificationReopensTheScreen() throws Exception {
        launch();
        tapRow(2);
        assertEquals("Alarm", service().getTitle());
        assertTrue(service().isPlaying());
        assertEquals("Alarm", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The seek bar's maximum is the track length in milliseconds. 1600 ms shows as "0:01"
        // because the leftover milliseconds are dropped, as the 61999 case below also shows.
        assertEquals(1600, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(2, service().getPlaylist().getCurrentIndex());

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio466449.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Tears the first screen down fully before relaunching with the notification's saved
        // intent, so the title shown afterwards must come from the still-running service.
        controller.pause().stop().destroy();
        launch(open);
        assertEquals("Alarm", service().getTitle());
        assertEquals("Alarm", text(R.id.track_title));
    }

    @Test
    public void controlsPauseResumeSkipSeekStopAndAFinishedTrackFollowsRepeat() throws Exception {
        launch();
        host.play(300);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        host.play(500);
        // While the track is paused, the current time is hidden at this point; after resuming it
        // shows again.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // The resumed position is at least the 300 played before the pause, so pausing kept the
        // position rather than rewinding.
        assertTrue(service().getPosition() >= 300);

        // Next then previous must land back on Chime, so each moves one row.
        click(R.id.next);
        assertEquals("Beep", service().getTitle());
        click(R.id.prev);
        assertEquals("Chime", service().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to seek to 1100 ms, which
        // formats as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1100, true);
        host.pump();
        assertEquals(1100, service().getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // With repeat-all set, the last row, Alarm, plays for 1700, past its 1600 ms length, so
        // the finished track wraps to the first row, Chime, and keeps playing.
        select(optionsMenu(), R.id.repeat_mode_all);
        tapRow(2);
        host.play(1700);
        assertEquals("Chime", service().getTitle());
        assertTrue(service().isPlaying());

        // Stop from the options menu leaves the service Stopped, resets the title to "No track"
        // and drops the foreground notification.
        select(optionsMenu(), R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void nextOnlyMovesTheMarkedRowWhileAnotherPlaylistPlays() throws Exception {
        launch();
        // The service is given a playlist built with no tracks, yet next still moves the screen's
        // marked row from 0 to 1 and plays Chime.
        Playlist other = new Playlist.PlaylistExpander("other", "other").build();
        service().setPlaylist(other);
        click(R.id.next);
        assertEquals("Chime", service().getTitle());
        host.play(100);
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals(false, list().findViewHolderForAdapterPosition(0).itemView.isActivated());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // Only two rows are saved, and the first names an asset, missing.wav, that the screen
        // can't play.
        savePlaylist(RuntimeEnvironment.getApplication(), item("missing.wav", "Missing", "asset"),
                item("beep.wav", "Beep", "asset"));
        launch();
        tapRow(0);
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void playFallsBackToTrackIndexAndTheRestartFlagStartsThePausedTrackOver() throws Exception {
        launch();
        Intent play = new Intent(service().getPlayAction(), null, screen, AudioService.class);
        // trackIndex is used when the extra is out of range: 99 is past the three rows, so index
        // 1, Beep, plays.
        service().trackIndex = 1;
        screen.startService(play.putExtra(PREFIX + "extra.TRACK_INDEX", 99));
        host.pump();
        assertEquals("Beep", service().getTitle());

        host.play(200);
        screen.startService(new Intent(service().getPauseAction(), null, screen, AudioService.class));
        host.pump();
        // putExtra changes the same Intent, so play carries index 1 here and again at the last
        // start. With the track paused, this start resumes it at 200 or later.
        screen.startService(play.putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        host.pump();
        assertTrue(service().getPosition() >= 200);

        screen.startService(new Intent(service().getPauseAction(), null, screen, AudioService.class));
        host.pump();
        // After onPlaylistLoaded, the same play intent starts the paused track over, so its
        // position drops below 200.
        AudioService.onPlaylistLoaded(service().getPlaylist());
        screen.startService(play);
        host.pump();
        assertTrue(service().getPosition() < 200);
    }

    @Test
    public void timesFormatAsMinutesOrHours() {
        // 61999 ms is 61 s plus 999 ms; the milliseconds are dropped, giving 1:01. 3605000 ms is
        // one hour and five seconds, shown with an hours field as 1:00:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
