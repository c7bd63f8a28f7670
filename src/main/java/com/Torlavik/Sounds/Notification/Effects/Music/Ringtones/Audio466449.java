/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback by
 * sending action intents to a bound AudioService. The bar is kept in step with that service's
 * local broadcasts. The playlist is either built directly from four resource arrays or requested
 * from a playlist manager service that loads, expands and saves a JSON file; its answers arrive as
 * broadcasts that PlaylistManagerReceiver swaps in and hands on to the audio service.
 * Long-pressing a track can set it as ringtone, notification or alarm sound, share it, or fetch
 * its details into a dialog. Services are bound and receivers registered in onStart and released
 * in onStop, while shuffle and repeat modes are kept in shared preferences.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity passes itself as the control-bar click listener and, through refreshAdapter, as the
 * adapter's item-click and context-menu callbacks, so all three routes end in methods of this
 * class.
 */
public class Audio466449 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener {
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; the progress
     * dialog's id has package access while the result dialog's id is private.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so both sides must use
     * the same constants.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Context-menu group ids; onCreateItemContextMenu puts the track position in each item id, and
     * onContextItemSelected switches on the group and reads the position back from the id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_INFO = 6;
    /**
     * Handlers for these groups exist in onContextItemSelected, while onCreateItemContextMenu adds
     * only the ringtone, notification, alarm, share and info entries.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SEEK_TO_BEGINNING = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;
    /**
     * These three values serve both as the type argument of saveWithStoragePermission and as the
     * requestCode of requestPermissions, so onRequestPermissionsResult can tell which ringtone
     * type the answer belongs to.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it differs from the storage codes so
     * onActivityResult cannot confuse the two steps.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
    /**
     * Index of this class inside the activity_000_classes array, found in onCreate; -1 when no
     * entry matches, and used to name the activity in share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * The texts shown by the track info dialog; they are saved and restored with the instance
     * state so the dialog can be refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched: set by the info menu entry, read by
     * onPrepareDialog to start the fetch, and cleared when the result is shown, the fetch fails or
     * the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is currently running, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live item whose uri equals this value is not fetched again; the value survives rotation
     * through the saved state.
     */
    volatile String lastErrorUri;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the result dialog is open; the OK and cancel handlers clear it, and onCreate uses
     * it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int swatchColor;
    /**
     * Hold a ringtone request while permission dialogs or the settings screen are in front; -1
     * means nothing is pending, and every ending path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's playlist. It can be replaced by the service's own instance when the two
     * match, or by the instance the playlist manager publishes after a load or expand.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so nearly every
     * user checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is reused by showToast so a quick run of messages replaces the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * accentColor paints the control buttons and time texts; tintColor paints inactive shuffle and
     * repeat indicators. applyToolbarColors recomputes both from the toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * bindRequested stops onStart and playTrackAt from issuing a second bind while one is in
     * flight; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * These flags gate the context-menu entries and their handlers; nothing in this class
     * reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSyncTask cacheTask;
    private CacheListener adLoader;
    private View trackInfoView;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh entry was removed;
     * its action view serves as the busy animation.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true when a saved
     * playlist file exists.
     */
    private boolean needsRefresh;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the track-info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flashes the current-time text while playback is paused: each run of the task flips the view
     * between visible and invisible and then flips the flag for the next run.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private String statusText;
    /**
     * Moves the seek bar and time text to the service's position, then posts itself again after
     * 1000 ms while the service is playing. The chain ends once playback stops, the service is
     * gone, or onStop has cleared seekBar; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    // The service reports -1 when there is no position, and the text then falls
                    // back to 0:00.
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set when a saved playlist file exists; onStop then saves the playlist and onRestart reloads
     * or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; onServiceConnected or
     * refreshAdapter consumes it once by playing the first track.
     */
    private boolean autoStart;
    /**
     * Set when the framework asks for a retained instance across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoStart and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds the sentence used for sharing a track. The title is followed by artist, album and
     * year in brackets, each part only when non-empty. For title T, no artist, album B and year Y
     * the text is T (B, Y); for title T alone it is just T. Stream items get their uri appended.
     * The result is always passed through the listening_to format string, even when the item is
     * null and the text is empty.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is opened only when at least one of artist, album or year is
                // present, so a lone title gets no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // With a title present the text is never empty here, so a stream always gets a
                // space and then its uri, as in T (A) U.
                if (item.isStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title the uri stands alone, and the stream check above is skipped, so
                // the uri is never added twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound, reached after the write-settings check. The request is
     * stored in the pending fields first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the track index from there. With the permission
     * already granted the sound is set at once and the pending fields are cleared.
     */
    private void saveWithStoragePermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, our own dialog is shown first, and the
            // system prompt is requested only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult maps the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Audio466449.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button, including negative, drops the request
                                        // so a later onActivityResult cannot replay it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: ask directly, with the type as request code; the answer
                // is handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant; any other value falls through
            // and only clears the pending request.
            switch (type) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION:
                    setRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after use so a later write-settings result does not set the same sound
            // twice.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is in
     * milliseconds: onCreate and onRestart pass ONE_DAY_IN_MILLISECS (24 hours), and onCreate
     * passes 0 when the track info dialog is being restored. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter rebuilds the playlist through expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        // The same file name is used by expandPlaylist and savePlaylist, so load, expand and save
        // all work on one file.
        final String filename = "Audio466449_playlist.json";
        Intent svc = new Intent(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.action.LOAD",
                null,
                this,
                Audio466449_PlaylistManager.class);
        svc.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                filename);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // The manager runs asynchronously; its answer reaches PlaylistManagerReceiver only while
        // that receiver is registered, that is between onStart and onStop.
        startService(svc);
    }

    /**
     * Called with the fetched metadata for an item. The fetch state is cleared at once so
     * onSaveInstanceState no longer saves the item for a refetch. The dialog work is posted to the
     * handler, so it runs on the handler's thread whatever thread the caller is on.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so its next showDialog
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String newline = System
                            .getProperty("line.separator");
                    String shoutcast = "";
                    // Missing metadata, or the shared empty instance (compared by identity), shows
                    // the title alone with no stream statistics.
                    if (info == null
                            || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty description from the metadata is placed under the title
                        // after a blank line.
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int status;
                        // Any non-zero online value counts as online.
                        if (info.online != 0) {
                            status = R.string.metadata_status_online;
                        } else {
                            status = R.string.metadata_status_offline;
                        }
                        // The statistics block has five lines joined by the platform line
                        // separator: status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = getString(status)
                                + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newline
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newline
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newline
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // three sections for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog builds the dialog through onCreateDialog; every
                    // showDialog then fills it through onPrepareDialog from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, which can be
     * different objects. When turning shuffle on, the service's copy adopts the activity's
     * shuffled order if the lengths agree or the service list is empty, so the list and playback
     * follow the same order; otherwise the service reshuffles on its own. With 12 shuffled items
     * and 12 service items the order is copied; with 10 service items it is reshuffled. The mode
     * is then shown, saved, and announced by toast if text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastText) {
        Playlist current = playlist;
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                current.shuffle();
            }
        }
        AudioService svc = audioService;
        if (svc != null) {
            Playlist sp = svc.getPlaylist();
            if (sp != null) {
                sp.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean keepShuffle = false;
                    // current is non-null only when playlist was non-null at the start, so this
                    // test reduces to a shuffled list existing and the sizes being compatible.
                    if (current != null && playlist != null
                            && playlist.shuffledItems != null
                            && (sp.items == null || sp.items
                            .size() == 0
                            || playlist.shuffledItems
                            .size() == sp.items
                            .size())) {
                        // A new list is made so that reshuffling one playlist later does not
                        // reorder the other.
                        sp.shuffledItems = new ArrayList<>(
                                playlist.shuffledItems);
                        keepShuffle = true;
                    }
                    if (!keepShuffle) {
                        sp.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads; commit writes
                // synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode
                        .name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only recolours the icon with the accent colour and keeps the drawable; every other
     * mode resets the shuffle drawable and the inactive tint.
     */
    private void updateShuffleIndicator(
            Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
     * and are told apart only by colour, tint for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIndicator(
            Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter while the activity's playlist field is set
     * directly; the mode is then shown, saved under REPEAT_MODE and announced when toast text is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastText) {
        AudioService svc = audioService;
        if (svc != null) {
            svc.setRepeatMode(mode);
        }
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode
                        .name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist, and play
     * otherwise, so exactly one of the two is visible. The buttons are looked up lazily because
     * this can run before onCreate has cached them.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean mine = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connection the service is read from the binder and the control bar is refreshed. Then the
     * two playlists are reconciled: a service with no tracks receives ours, and a matching one
     * lends us its own instance so list and playback share state. Finally any pending auto-play
     * runs once.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).service
                    .get();
            serviceBound = true;
            updatePlaybackUi();
            // Resuming the blinker here covers a service that was already paused when the activity
            // returned.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist svcCurrent = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours without starting
                // playback.
                if (svcCurrent == null || svcCurrent.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setRestartFlag(false);
                } else if (playlist.matches(svcCurrent)) {
                    playlist = svcCurrent;
                    audioService.trackIndex = 0;
                    audioService.setRestartFlag(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcCurrent);
                    }
                }
                // These checks sit inside the playlist test, so if the playlist has not loaded yet
                // the pending index or flag stays set and refreshAdapter acts on it later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    playTrackAt(0);
                    autoStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Null or empty messages are ignored, so callers may pass optional toast text straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Computes the accent and tint colours and paints the control bar with them. A defaultColor of
     * -1 means no colour was supplied: the toolbar theme's base colour is used, and if the theme
     * attribute is missing the previous accent stays. The tint is derived from the theme for the
     * accent colour, or equals the accent when there is no toolbar theme. Called from onCreate
     * with -1 and from onToolbarSwatchReady with the swatch's text colour.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int tbTheme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (tbTheme != 0) {
                int textColor = ThemeUtils
                        .baseColor(ThemeUtils.obtainTheme(this, tbTheme));
                defaultColor = textColor;
                accentColor = textColor;
            }
        } else {
            accentColor = defaultColor;
        }
        tintColor = accentColor;
        int tbTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (tbTheme != 0) {
            tintColor = ThemeUtils.tintFor(
                    ThemeUtils.obtainTheme(this, tbTheme),
                    accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator then switch them to the accent colour when a mode is active.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(accentColor);
        }
    }

    /**
     * A null uri counts as not different, so an item without a uri is never fetched live.
     */
    private boolean differsFromLastErrorUri(final String uri) {
        return uri != null && !uri.equals(lastErrorUri);
    }

    /**
     * First step of setting a sound on devices that need the write-settings permission. The
     * request is stored before the dialog because the answer comes back through onActivityResult,
     * which continues with saveWithStoragePermission from the pending fields.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; the
                                // result code REQUEST_WRITE_SETTINGS routes the return to
                                // onActivityResult.
                                startActivityForResult(
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                Uri.parse("package:com.Torlavik.Sounds.Notification.Effects.Music.Ringtones")),
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a track to SetRingtoneService once a chain of checks passes: storage mounted, playlist
     * present, index valid, item not a live stream, and telephony present for ringtone type. Each
     * failed check ends with its own long toast. The service receives the item, the playlist
     * folder and the RingtoneManager type; its result broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (isStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                // An out-of-range index gives a null selection and the could-not-get-item toast
                // rather than an exception.
                AudioItem selection = p.isValidIndex(trackIndex) ? p
                        .getItem(trackIndex) : null;
                if (selection != null) {
                    if (selection.sourceType.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds are still set.
                        if (!hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final String audioItemExtra = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
                            final String audioFolderExtra = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
                            final String ringtoneTypeExtra = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
                            Intent svc = new Intent(this,
                                    SetRingtoneService.class);
                            svc.putExtra(audioItemExtra, selection);
                            svc.putExtra(audioFolderExtra,
                                    p.folder);
                            svc.putExtra(ringtoneTypeExtra, type);
                            startService(svc);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; later calls reuse it.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the track at a list position. The index sets the activity playlist's
     * current track and also picks the item from the adapter. Nothing is sent when that item or
     * the service is missing. Otherwise the service takes our playlist and gets the play action
     * with the index as extra.
     */
    private void playTrackAt(final int trackIndex) {
        Playlist p = playlist;
        if (p != null) {
            p.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem selection = adapter != null ? adapter
                .getItemAt(trackIndex) : null;
        if (selection != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setRestartFlag(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this,
                    audioService.getClass());
            intent.putExtra(
                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // When not bound, the same play intent is also used to bind; onServiceConnected then
            // refreshes the control bar, so the update below is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, because it is saved with the instance
     * state and compared against the no-track string elsewhere.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A track-less playlist with this activity's id and current modes is published
     * through setLoadedPlaylist before the service starts, and the service receives the ids of the
     * four track arrays and the file name. The refresh animation runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status comes back.
     */
    private void expandPlaylist() {
        Intent svc = new Intent(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio466449_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.playlistId = "Audio466449/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // No tracks are added here, unlike in onCreate; the track arrays travel to the manager as
        // resource ids.
        final Playlist readyPlaylist = expander.build();
        Audio466449_PlaylistManager.setLoadedPlaylist(readyPlaylist);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio466449_track_files);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio466449_track_titles);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio466449_track_descriptions);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio466449_track_types);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio466449_playlist.json");
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(svc);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, and restores the saved scroll position. With the service connected it
     * then runs a pending auto-play, but only when the service is preparing or is paused on a
     * different playlist. With autoPlayTrack 3 and the service paused elsewhere, track 3 plays.
     * With the service playing another playlist, nothing starts, yet the pending index is still
     * cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        Playlist p = playlist;
        if (p != null) {
            boolean paused;
            boolean mine;
            if (audioService != null) {

                if (autoPlayTrack >= 0) {
                    paused = audioService.isPaused();
                    mine = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (paused && !mine)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoStart) {
                    // Nothing pending: return early, leaving autoStart false.
                    return;
                } else {
                    paused = audioService.isPaused();
                    mine = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (paused && !mine)) {
                        playTrackAt(0);
                    }
                }
                // Reached only when something was pending, so autoStart is consumed whether or not
                // a track was started.
                autoStart = false;
            }
        }
    }

    /**
     * Modes live in a shared preferences file under a fixed name, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference is tried first; loadSavedRepeatMode yields OFF when nothing is stored,
     * so the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            result = Playlist.RepeatMode.valueOf(prefs
                    .getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the saved listIndex, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible, as with one taller than the
     * list, the reported -1 becomes 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int positionToScrollTo = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (positionToScrollTo == -1) {
                positionToScrollTo = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            positionToScrollTo);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches ours, in any playback state;
     * broadcasts and controls are ignored or act locally when it is false.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The runtime write-settings check exists only from Android 6.0 (API 23); older versions hold
     * the permission from install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * refuses the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr == null
                || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount counts as not mounted here, though CacheSyncTask accepts it.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as the busy indicator; if the menu is not built yet,
     * the flag stays true so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The running flag stops repeated paused broadcasts from posting extra copies of the blink
     * task; the first flip comes after blinker.delay.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service holds our playlist: the bar is
     * enabled and ranged to the duration, the time texts are set, the title is filled if none is
     * shown yet, the progress updater is started when playing, and user drags become seeks.
     * Otherwise the bar is disabled and reset to 0:00 and no-track, the blinker is stopped and the
     * list redrawn. The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is none yet or it
                    // is the no-track text, so a text from NOW_PLAYING_TEXT_CHANGED is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    // Position and duration share the seek bar's units, since its maximum is the
                    // duration; -1 from the service shows 0:00.
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    p = audioService.getDuration();
                    if (p != -1) {
                        setTotalTimeText(TimeFormatter.format(p));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek; progress set by code arrives with fromUser false
                // and is ignored, so the updater does not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(
                            final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(
                            final SeekBar seekBar, final int value,
                            final boolean fromUser) {
                        // The time text follows the finger even when seeking is skipped because
                        // another playlist is active.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                // Called before the list refresh so a paused-state blink does not continue once
                // the bar shows no track.
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist, which may be null, through setLoadedPlaylist and asks the
     * manager to write it to the shared file name.
     */
    private void savePlaylist() {
        Intent svc = new Intent(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.action.SAVE",
                null,
                this,
                Audio466449_PlaylistManager.class);
        svc.putExtra(
                "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio466449_playlist.json");
        Audio466449_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }

    /**
     * Requires currentTimeView to be cached; otherwise the blinker is left as it is.
     */
    private void resetBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Makes the service adopt the new playlist, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is handed over directly. Otherwise, if our
        // playlist is not the service's object and differs from it in any compared field, the new
        // playlist must match the service's or nothing is handed over. The current index is then
        // chosen so the playing track stays selected: the service list's index if it still points
        // at the playing item, else the first equal item in the new list, else the first whose uri
        // matches ignoring case. The service's playback state is copied across last.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist current = playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!Equality.equal(servicePlaylist.expandMode, current.expandMode)
                                || !Equality.equal(servicePlaylist.playlistId, current.playlistId)
                                || !Equality.equal(servicePlaylist.ownerName, current.ownerName)
                                || !Equality.equal(servicePlaylist.folder, current.folder)
                                || !Equality.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !Equality.equal(servicePlaylist.trackFiles, current.trackFiles)
                                || !Equality.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !Equality.equal(servicePlaylist.trackTypes, current.trackTypes)
                                || !Equality.equal(servicePlaylist.items, current.items)
                                || !Equality.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int idx = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept only when it is valid and still names the
                    // track the service is actually playing.
                    if (idx == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(idx),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        idx = -1;
                        if (audioServiceItem != null) {
                            if (newPlaylist.items != null) {
                                int listCount = newPlaylist.items.size();
                                for (int i = 0; i < listCount; i++) {
                                    if (audioServiceItem.equals(newPlaylist.items.get(i))) {
                                        idx = i;
                                        break;
                                    }
                                }
                            }
                            if (idx == -1) {
                                String audioServiceUri = audioServiceItem.uri;
                                if (newPlaylist.items != null && audioServiceUri != null) {
                                    int listCount = newPlaylist.items.size();
                                    for (int i = 0; i < listCount; i++) {
                                        // Fallback for items that are not equal as objects but
                                        // point at the same address, such as one restored from the
                                        // saved file; uri case is ignored.
                                        if (audioServiceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            idx = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * On connection the cache service is made to use audio_cache.dat as its active file. With no
     * cache map loaded it simply switches. With a map loaded under another, named file, that file
     * is saved and closed first; with an unnamed one it switches using a true second argument. An
     * activity-specific cache file is then merged in by AudioCacheLoader unless it is marked not
     * found or already active, and a CacheSyncTask reconciles the cache with this playlist.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) rawBinder).service.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setActiveFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.setActiveFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setActiveFile("audio_cache.dat", false);
                }
            }
            // The merge runs as a separate service started from the cache service's context, with
            // the merge-and-delete flag set.
            if ("Audio466449_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio466449_cache.dat")
                    && !"Audio466449_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        "Audio466449_cache.dat");
                intent.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A fresh task on every connection; onStop cancels it, and its results are dropped
            // once cancelled.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio466449.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // adLoader is dropped along with the binding.
            cacheBound = false;
            adLoader = null;
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position builds no entries at all. Each entry carries the position as its
        // item id for onContextItemSelected. The info entry is offered only when the item exists,
        // and the ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_SHOW_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(GROUP_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466449_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared lookup with a fixed key string.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; the permission is checked directly,
        // because the user may change it and return either way.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Granted: continue to the storage step with the request stored before
                    // leaving. Refused: drop the request.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        saveWithStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and sends the play action for the playlist's current
     * index, or 0 without a playlist; it does nothing when the service is not yet bound, unlike
     * playTrackAt, which binds. Pause and stop go straight to the service. Previous and next move
     * the service when it holds our playlist; otherwise they only move the list's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                            playlist != null ? playlist
                                    .getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and announces the new one.
                Playlist.ShuffleMode current = getShuffleMode();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position set in onCreateItemContextMenu; -1 and unknown groups
     * go to the superclass. Handled groups return true even when their checks stop the action
     * early.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound is a chain: write-settings permission first, then
                        // storage permission through saveWithStoragePermission, then setRingtone.
                        if (canWriteSettings()) {
                            saveWithStoragePermission(
                                    REQUEST_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(
                                    REQUEST_STORAGE_FOR_NOTIFICATION,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_NOTIFICATION,
                                    index);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(
                                    REQUEST_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(index);
                            if (selection != null) {
                                // Falls back to naming the activity only if the formatted text
                                // comes out empty.
                                String s = describeTrack(selection);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                            ActivityNames.nameFor(
                                                    this,
                                                    activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_SHOW_INFO:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            // The fetch itself starts in onPrepareDialog for the progress dialog,
                            // which reads this pending item.
                            pendingItem = selection;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        // Downloads the track and has it played afterwards: a PendingIntent for
                        // the audio service's play action carries the index, playlist id, manager
                        // prefix, optional title and a nested PendingIntent that reloads the saved
                        // playlist. The cache service runs it when the download completes, either
                        // through enqueueDownload or, when not bound, through a DOWNLOAD intent.
                        if (selection != null
                                && selection.isDownloadable()
                                && !selection.sourceType.isLive()) {

                            // With flags 0, an existing PendingIntent that matches in intent and
                            // request code is returned with its old extras, so each PendingIntent
                            // here gets its own code from RequestCodes.next().
                            final int autoPlayRequestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = selection.title;

                            Intent playIntent = new Intent(
                                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra(
                                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                    0);
                            if (p != null) {
                                playIntent.putExtra(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                        p.playlistId);
                            }
                            playIntent.putExtra(
                                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio466449_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio466449_PlaylistManager.createLoadIntent(this,
                                    "Audio466449_playlist.json");
                            playIntent.putExtra(
                                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    autoPlayRequestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            selection.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            selection.uri);
                                    downloadIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null
                                && selection.isDownloadable()
                                && !selection.sourceType.isLive()) {
                            // Unbound, the request goes to the cache service as a DOWNLOAD intent
                            // with auto-play off; bound, the uri is queued directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        selection.uri);
                                downloadIntent.putExtra(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.enqueueItem(selection.uri);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            String uri = selection.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemState state = audioCacheService.cacheMap.getItemState(uri);
                                // Only queued or downloading items can be cancelled; the
                                // downloader gets the uri, the current time and the active cache
                                // file name.
                                if (state == CacheItem.CacheItemState.QUEUED
                                        || state == CacheItem.CacheItemState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                            uri);
                                    cancelIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                            audioCacheService.currentFileName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            // Same split as downloading: an intent when the cache service is
                            // unbound, a direct call when it is bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        selection.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(selection.uri);
                            }
                        }
                    }
                    break;
                case GROUP_PLAY:
                case GROUP_PLAY_SELECTED:
                    playTrackAt(index);
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist
                                .matches(audioService.getPlaylist());
                        // Pause and stop act only when the service holds our playlist and the
                        // chosen track is playable.
                        if (isSamePlaylist && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setRestartFlag(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist
                                .matches(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setRestartFlag(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_SEEK_TO_BEGINNING:
                    // When the service holds our playlist, playback is sought to 0 and the cache's
                    // saved progress for the item is cleared. Otherwise only the cached progress
                    // is cleared, and only when the cache service is bound. The list is redrawn
                    // when either happened.
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        boolean samePlaylistPlayable = playlist
                                .matches(audioService.getPlaylist())
                                && playlist.isPlayable(index);
                        if (samePlaylistPlayable) {
                            audioService.trackIndex = 0;
                            audioService.setRestartFlag(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(index), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, reads the launch extras,
     * then picks the playlist source. If the manager is idle, a saved playlist is requested from
     * it and arrives later by broadcast; without a saved file the playlist is built from resources
     * and shown at once. If the manager is already busy, only the flags and animation are
     * restored, because its reply will still arrive.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466449_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its layout file.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // An inflate that yields nothing hides the stub so it takes no space.
                stub.setVisibility(View.GONE);
            }
        }

        {
            // The two buttons are cached for updatePlayPauseButtons; all six controls route clicks
            // to onClick.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }
            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }
            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }
            ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks for this class among the configured activity class names, each prefixed with the
        // package name and a dot; the first match gives the index and otherwise it stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(
                    R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int found = -1;
            for (int i = 0, len = activityClasses.length; i < len; i++) {
                if (className.equals(prefix + activityClasses[i])) {
                    found = i;
                    break;
                }
            }
            activityIndex = found;
        }

        {
            // getInfo marks a dialog that was open or a fetch that was pending; either one forces
            // the saved playlist to be loaded with a maximum age of 0.
            boolean getInfo = false;
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState
                        .getBoolean("ShowingTrackInfo");
                getInfo = showingTrackInfo;
                lastErrorUri = savedInstanceState
                        .getString("LastBad7Html");
                pendingItem = (AudioItem) savedInstanceState
                        .getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    getInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState
                        .getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState
                        .getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState
                        .getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState
                        .getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt(
                        "TrackInfoScrollY", 0);
                // The title shown before rotation is put back at once, before the service is
                // bound.
                statusText = savedInstanceState.getString(STATUS_TEXT);
                if (statusText != null) {
                    setTrackTitleText(statusText);
                }
                startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
                needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
                playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

            boolean alreadyPlayed = false;
            Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra(
                        "AutoPlayTrack", -1);
                alreadyPlayed = intent
                        .getBooleanExtra(
                                "fromNotification",
                                false);
            }
            // Restored instances and launches from the notification do not start playback again.
            autoStart = savedInstanceState == null && !alreadyPlayed;

            // The manager is not busy: a saved playlist file decides between asking the manager to
            // load it and building the list from resources here.
            if (!Audio466449_PlaylistManager.isLoading(this)) {
                playlistExpandable = Playlist.isSaved(this);
                if (playlistExpandable) {
                    needsRefresh = true;
                    loadPlaylist(!showingTrackInfo && !getInfo ? Audio466449_PlaylistManager.ONE_DAY_IN_MILLISECS : 0L);
                } else {
                    // Four parallel arrays give file, title, description and type for each track.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                            this);
                    expander.playlistId = "Audio466449/playlist_0";
                    expander.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                    Resources res = getResources();
                    expander.addTracks(
                            res.getStringArray(R.array.Audio466449_track_files),
                            res.getStringArray(R.array.Audio466449_track_titles),
                            res.getStringArray(R.array.Audio466449_track_descriptions),
                            res.getStringArray(R.array.Audio466449_track_types));
                    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerName = getClass().getName();
                    playlist = expander.build();
                    refreshAdapter();
                }
            } else {
                // Mid-load with no saved state, the flags are recomputed from the saved file;
                // after rotation they were already restored above.
                if (savedInstanceState == null) {
                    needsRefresh = playlistExpandable = Playlist.isSaved(this);
                }
                if (Audio466449_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.show(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            if (disp != null) {
                displayRotation = disp.getRotation();
            }
        }

        // -1 makes the colours follow the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * The result dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it on
     * every show. Closing it with OK or cancel clears showingTrackInfo so it is not restored after
     * rotation. Cancelling the progress dialog cancels the running fetch and removes the dialog,
     * but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry becomes an always-visible action when enabled; the refresh entry survives
     * only when a saved playlist can be refreshed, and a deferred animation starts as soon as its
     * item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner
                .show(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the pending item dropped; the binding itself was already
     * released in onStop, so only the reference is cleared here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries leave result false, so the superclass also sees them; repeat entries act
     * only with a playlist. Refresh saves the list position before expanding, since the list is
     * rebuilt. The current-track entry only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String s = "";
                // The share text prefers what the service plays: its title in the listening_to
                // format, plus the uri for a stream. With title T and stream uri U the text is the
                // formatted T, a space, and U. Without media, the playlist's current item is
                // described instead.
                if (audioService != null && audioService.hasMedia()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += current.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                // Nothing to describe: name the activity instead, using activityIndex.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                            ActivityNames.nameFor(this,
                                    activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause so a recreated activity or a refresh can scroll
        // back to it.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the result dialog from the trackInfo fields: a missing title shows the no-title text,
     * and each other section's heading, rule and text are hidden together when its text is empty.
     * For the progress dialog it starts the fetch for pendingItem: a live fetch, an asset read or
     * a URL fetch, each reporting to a callback bound to the item. With no pending item, a
     * NoTrackRunnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText
                                    .setText(trackInfoTitle != null
                                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }
                        View header = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View rule = trackInfoView
                                .findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView
                                .findViewById(R.id.album_heading);
                        rule = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView
                                .findViewById(R.id.year_heading);
                        rule = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        rule = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        header = trackInfoView
                                .findViewById(R.id.description_heading);
                        rule = trackInfoView
                                .findViewById(R.id.description_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog is laid out;
                                    // scrolling before layout would be clamped to the old content
                                    // height.
                                    scrollView
                                            .post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView
                                                            .scrollTo(
                                                                    0,
                                                                    trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    if (pendingItem.sourceType.isLive()) {
                        // A live item whose uri equals lastErrorUri is not fetched again; empty
                        // metadata is shown instead.
                        if (differsFromLastErrorUri(pendingItem.uri)) {
                            // The item is held in a local, so clearing pendingItem later does not
                            // change what the task and its callback refer to.
                            AudioItem pinnedItem = pendingItem;
                            LiveTrackInfoCallback callback = new LiveTrackInfoCallback(
                                    this, pinnedItem);
                            LiveInfoTask liveTask = new LiveInfoTask(callback);
                            infoTask = liveTask;
                            liveTask.execute(new String[]{pinnedItem.uri});
                        } else {
                            showTrackInfo(pendingItem,
                                    TrackMetadata.empty());
                        }
                    } else {
                        AudioItem pinnedItem = pendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this,
                                pinnedItem);
                        // Assets are opened as file descriptors, with the playlist folder in
                        // front: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder uses the uri alone. openFd throws for missing assets and
                        // for compressed ones. On failure the fetch state is cleared and the
                        // failure is reported through a posted runnable. A dialog restored before
                        // the saved playlist has loaded has no folder yet.
                        if (pinnedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String uri = pinnedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder == null
                                        || "".equals(folder) ? uri : folder
                                        + "/" + uri;
                                AssetFileDescriptor fd = getAssets()
                                        .openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetLoadFailedRunnable(
                                            this, pinnedItem));
                                }
                            }
                        } else {
                            // Any item that is neither live nor an asset is fetched from its uri.
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{pinnedItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                shuffleItem = shuffleSubMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from the pending field stored before the request. A denial ends
     * silently. The pending fields are cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state, this repeats whatever the manager last finished: it expands
     * again, or loads the saved file if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Without a saved playlist nothing is reloaded, and the ad banner is only resumed in this
        // case.
        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistStatus status = Audio466449_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio466449_PlaylistManager.ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved so a fetch cut short by rotation is started again after restore. The
     * dialog's scroll offset is read from the live view only while it is showing; otherwise the
     * previous value stays in the field and is not saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once with its START action; the flags guard against a second bind
     * while connected or connecting, and BIND_AUTO_CREATE creates the service if needed. The cache
     * service is bound, and the three local receivers are registered, each only when not already
     * registered; onStop undoes all of it. The control bar is refreshed at the end from whatever
     * service reference is still held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            String action = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
            Intent intent = new Intent(action, null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The cache task is
     * cancelled, both services unbound and the receivers unregistered, with each flag and field
     * reset so onStart can set them up again. Cached views are dropped because the layout may
     * change before the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio466449_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the colours are still recomputed
     * from textColor, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk for every playlist item, on a
     * background thread, reading the owner's fields directly. Pinned entries whose file is gone,
     * or whose storage is unavailable, are unpinned. Downloaded entries are pinned when their file
     * exists and reset to NONE when it does not. The result reports whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio466449 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still lets files be checked for existence, so it counts as
                // ready here.
                boolean storageReady = Environment.MEDIA_MOUNTED
                        .equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY
                        .equals(storageState);
                boolean canDownload = DownloadPolicy.isAllowed();
                if (owner.audioService != null) {
                    // With the service holding our playlist, the service's current item is
                    // compared to each row; otherwise a placeholder stands in and no row counts as
                    // current.
                    boolean isCurrentPlaylist = owner.playlist
                            .matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService
                            .getCurrentItem() : AudioItem.placeholder();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so cancelling from onStop stops the loop within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String playlistItemUri = playlistItem.uri;
                        boolean playlistItemIsCurrent = false;
                        if ((playlistItem.uri != null)
                                && (currentItem != null)
                                && (currentItem.uri != null)) {
                            // Both uris are normalised before comparing, and case is ignored.
                            String normalizedPlaylistItemUri = AudioItem
                                    .normalizeUri(playlistItem.uri);
                            String normalizedCurrentItemUri = AudioItem
                                    .normalizeUri(currentItem.uri);
                            if (normalizedPlaylistItemUri
                                    .equalsIgnoreCase(normalizedCurrentItemUri)) {
                                playlistItemIsCurrent = true;
                            }
                        }
                        boolean cacheItemExists = owner.audioCacheService
                                .hasItem(playlistItemUri);
                        if (cacheItemExists) {
                            CacheItem cacheItem = owner.audioCacheService
                                    .getItem(playlistItemUri);
                            if (cacheItem.pinned) {
                                boolean itemExistsOnDisk = false;
                                if ((storageReady)
                                        && (owner.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    String itemFileName = owner.audioCacheService
                                            .getItemPath(cacheItem.fileName);
                                    itemExistsOnDisk = new File(itemFileName)
                                            .exists();
                                }
                                if (!itemExistsOnDisk) {
                                    owner.audioCacheService.setItemPinned(
                                            playlistItemUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean itemExistsOnDisk = false;
                                if ((storageReady)
                                        && (owner.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    String itemFileName = owner.audioCacheService
                                            .getItemPath(cacheItem.fileName);
                                    itemExistsOnDisk = new File(itemFileName)
                                            .exists();
                                }
                                if (itemExistsOnDisk) {
                                    owner.audioCacheService.setItemPinned(
                                            playlistItemUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheItemState.NONE);
                                }
                                // A downloaded entry always counts as a change, whether it is
                                // pinned or reset.
                                modified = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued entries are queued again only when downloads are allowed and
                            // the item is downloadable and not live.
                            if ((canDownload)
                                    && (state == CacheItem.CacheItemState.QUEUED)) {
                                if ((playlistItem.isDownloadable())
                                        && (!playlistItem.sourceType.isLive())) {
                                    owner.audioCacheService
                                            .enqueueItem(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING)
                                    || (state == CacheItem.CacheItemState.STREAMING)) {
                                // A row still marked playing or streaming that is not the
                                // service's current track is marked STOPPED.
                                if (!isCurrentPlaylist || !playlistItemIsCurrent) {
                                    owner.audioCacheService.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheItemState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; other states leave it as it is.
                        if (isCurrentPlaylist && playlistItemIsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheItemState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheItemState.PLAYING);
                                }
                                modified = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(
                                        playlistItemUri,
                                        CacheItem.CacheItemState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; queue and playback states are
                    // left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String playlistItemUri = playlistItem.uri;
                        boolean cacheItemExists = owner.audioCacheService
                                .hasItem(playlistItemUri);
                        if (cacheItemExists) {
                            CacheItem cacheItem = owner.audioCacheService
                                    .getItem(playlistItemUri);
                            if (cacheItem.pinned) {
                                boolean itemExistsOnDisk = false;
                                if ((storageReady)
                                        && (owner.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    String itemFileName = owner.audioCacheService
                                            .getItemPath(cacheItem.fileName);
                                    itemExistsOnDisk = new File(itemFileName)
                                            .exists();
                                }
                                if (!itemExistsOnDisk) {
                                    owner.audioCacheService.setItemPinned(
                                            playlistItemUri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean itemExistsOnDisk = false;
                                if ((storageReady)
                                        && (owner.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)) {
                                    String itemFileName = owner.audioCacheService
                                            .getItemPath(cacheItem.fileName);
                                    itemExistsOnDisk = new File(itemFileName)
                                            .exists();
                                }
                                if (itemExistsOnDisk) {
                                    owner.audioCacheService.setItemPinned(
                                            playlistItemUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheItemState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean; a cancelled task, no change, or a missing list
            // leaves the rows as they are.
            Boolean changed = (Boolean) result;
            if (isCancelled() || !changed
                    || owner.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's published playlist while keeping the current
     * shuffle and repeat modes, hand it to the service, and refresh the list and indicators.
     * LOADED also saves the playlist back and refreshes the control bar; EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean sameTrack = false;
                // Decided before the swap: the service is taken over when it holds no playlist or
                // one that matches ours.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null
                            || audioServicePlaylist
                            .matches(playlist)) {
                        sameTrack = true;
                    }
                }
                // The modes are read before the swap, so the values from preferences override
                // whatever the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist srcPlaylist = Audio466449_PlaylistManager
                        .getLoadedPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    if (sameTrack) {
                        // sameTrack can be true only with a service, so audioService is non-null
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: rebuild from the resource arrays, which in turn ends with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameTrack = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null
                            || audioServicePlaylist
                            .matches(playlist)) {
                        sameTrack = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist srcPlaylist = Audio466449_PlaylistManager
                        .getLoadedPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stopped even when no playlist was published, so the animation cannot keep
                // running after the manager finished.
                stopRefreshAnimation();

            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.Audio466449.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // constant name.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the set-ringtone service's result and error broadcasts; both actions are
     * recognised and neither changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar, and ignores all of them unless
     * the service holds this activity's playlist. State changes update buttons, blinker, seek bar
     * and title, and always redraw the list. Position broadcasts move the bar, text broadcasts set
     * the title, and error broadcasts show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // valueOf throws when the state extra is missing or is not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        // While preparing, the pause button already shows, so the user can stop
                        // the track before sound starts.
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        // After a stop the title is blanked, unless the no-track text is shown,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. A non-empty one arriving after a stop is replaced
                // with a blank while a real title is shown, so a stopped track does not look
                // current.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    s = "";
                }
                setTrackTitleText(s);
            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title; a null message changes nothing.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
