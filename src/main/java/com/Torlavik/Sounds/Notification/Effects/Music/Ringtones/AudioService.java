/*
 * Plays one playlist through a MediaPlayer that is rebuilt for each track. Start intents carrying
 * the ACTION_ constants drive play, pause, stop, previous and next. Bound screens reach the same
 * object through the binder to set the playlist, seek and query state. startTrack releases the old
 * player, prepares a new one asynchronously and enters the foreground. onPrepared starts playback,
 * and completion asks the playlist for the next track or stops. Every state change is mirrored
 * into the playlist and broadcast locally. A static weak reference lets the playlist hooks mark
 * the running service to restart rather than resume.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through MediaPlayer, driven by start intents and by bound
 * screens, and reports its state through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from startTrack until the player's onPrepared; Stopped is also the state
     * after any failure.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * A request without this extra gets -1, which is never a valid index, so the request falls
     * back to trackIndex.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist manager's static hooks.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * The track a play request falls back to when its TRACK_INDEX is missing or not in the
     * playlist.
     */
    public int trackIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set from the playlist manager's worker thread.
     */
    private volatile boolean restartFlag;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any start command, so the static playlist hooks can reach this
        // instance while it lives.
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the return value below still
        // applies.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Example with five tracks: an index of 3 plays track 3; an index of -1 or 7 plays
            // trackIndex. Without a playlist, play returns at once.
            play(playlist != null && playlist.isValidIndex(index) ? index : trackIndex);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and advance report whether the position moved, and only then does a new
            // track start. At an end with nothing to move to, the current state is left as it is.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: once killed, the system does not recreate the service until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still refers to this instance, so an instance registered after this
        // one keeps its reference.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * While set, a play request for the paused track starts it over; the flag then clears.
     */
    public void setRestartFlag(boolean restart) {
        restartFlag = restart;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        restartIfHolding(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        restartIfHolding(expanded);
    }

    /**
     * A paused position may not belong to a new version of the playlist being played.
     */
    private static void restartIfHolding(Playlist other) {
        AudioService service = running.get();
        // Only marks the flag; the service's playback stays as it is until the next play request
        // consumes it.
        if (service != null && service.playlist != null && service.playlist.matches(other)) {
            service.restartFlag = true;
        }
    }

    /**
     * Resumes the paused track when it is the one asked for, else starts that track.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes only when all hold: paused, a prepared player, no restart pending, the same
        // index, and the same normalised URI. Example: paused on track 2, play(2) resumes;
        // play(3), or play(2) after a playlist reload set the flag, starts the track over.
        if (state == PlaybackState.Paused && hasMedia() && !restartFlag
                && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The flag is consumed by this restart, so a later pause and play resumes normally.
        restartFlag = false;
        startTrack(index);
    }

    private void startTrack(int index) {
        // The old player is released before the new one is made, so at most one player exists and
        // hasMedia turns false until the new one is prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Compared before currentItem is overwritten. stop nulls currentItem, so the first track
        // after a stop always counts as changed.
        boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The only place prepared becomes true, which is what makes hasMedia, positions
                // and seeking available.
                prepared = true;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Whether a finished track leads to another is up to the playlist's advance for
                // FINISHED; when it declines, the service stops and drops its notification.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.FINISHED)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and advance to the next track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty
                // folder opens "a.mp3" at the assets root.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer does not need the descriptor after setDataSource returns, so it can
                // be closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlaying();
        if (changed) {
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        }
        // Repeated for each track, so the notification's title follows the new track.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Stops, then reports the error, so the message stays on the screen.
     */
    private void fail() {
        // Read before stop, because stop nulls currentItem.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void pause() {
        // A pause while Preparing is ignored; prepareAsync still completes and starts playing.
        if (state == PlaybackState.Playing && hasMedia()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlaying();
        // Removes the notification and leaves the foreground; the service itself keeps running.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so hasMedia stays false until the next onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Lets code holding the playlist read the player's state without binding to the
            // service.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is the same for every source type, assets included.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void sendNowPlaying() {
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem != null ? currentItem.title : ""));
    }

    private void send(Intent intent) {
        // The category is added to every broadcast, so a receiver's filter must list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap opens the playlist's screen, marked as coming from the notification.
     */
    private Notification buildNotification() {
        // Opens the screen named by ownerName when there is one, else the app's launch screen.
        Intent open = playlist.ownerName != null
                ? new Intent().setClassName(this, playlist.ownerName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets each new notification's intent replace the extras of the
        // pending intent with request code 0, so the tap always targets the latest owner.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    /**
     * A prepared player holds a track.
     */
    public boolean hasMedia() {
        return player != null && prepared;
    }

    public int getPosition() {
        // -1 whenever no prepared player exists, such as while Preparing or Stopped; getDuration
        // works the same way.
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasMedia()) {
            // The broadcast carries the requested position, not the one the player actually
            // reaches.
            player.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public String getTitle() {
        // A null or empty title both fall back to the no_track string.
        return currentItem != null && currentItem.title != null && !currentItem.title.isEmpty()
                ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode below does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
