/*
 * Keeps an AudioCacheMap of downloaded audio items for one active cache file and drives worker
 * services around it: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches items and AudioCacheUpdater records downloads that belong to another
 * cache file. Requests arrive as Intent actions in onStartCommand or as calls through the binder.
 * Results return as local broadcasts to four inner receivers, which update the map, clear the
 * matching pending name and rebroadcast AUDIO_CACHE_* events. activeDownloadCount and
 * pendingDownloads govern the foreground download notification, and a save starts only when
 * lastChangeTime is newer than lastSaveTime.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started callers use the ACTION_* intents, while bound callers reach the public item methods
 * directly. Both paths work on the same cacheMap field, which setActiveFile and the loader
 * receiver can swap for another registered map.
 */
public class AudioCacheService extends Service implements CacheListener {

  // Action strings used with Intents to drive this service.
  public static final String ACTION_START_SERVICE = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_DOWNLOAD = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
  public static final String ACTION_LOAD_CACHE = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
  public static final String ACTION_DELETE = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";
  
  /**
   * Every broadcast this service sends adds this category, and every IntentFilter it registers
   * requires it. A filter matches only an intent whose categories it all contains, so worker
   * broadcasts must carry it too to be received here.
   */
  public static final String CACHE_SERVICE_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

  // Broadcast actions sent by this service.
  // These are for use by other classes wishing to observe the management of the cache.
  public static final String AUDIO_CACHE_LOADED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
  public static final String AUDIO_CACHE_DELETED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
  public static final String AUDIO_CACHE_ERROR_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
  public static final String AUDIO_CACHE_DOWNLOADED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
  public static final String AUDIO_CACHE_DOWNLOADING_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
  public static final String AUDIO_CACHE_CANCELLED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
  public static final String AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String AUDIO_CACHE_SAVED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
  /**
   * Sent from statusListener with EXTRA_STATUS holding the CacheItemState name and EXTRA_FILE
   * holding the item key. LOADED, SAVED and CANCELLED carry EXTRA_FILENAME instead, and
   * DOWNLOADING, DOWNLOADED, DELETED and ALREADY_IN_CACHE carry EXTRA_FROM_URI and EXTRA_TO_PATH.
   */
  public static final String AUDIO_CACHE_STATUS_CHANGED_BROADCAST =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";

  // Intent extras
  public static final String EXTRA_FILENAME =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
  /**
   * The source URI doubles as the item key in cacheMap and in pendingDownloads.
   */
  public static final String EXTRA_FROM_URI =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
  public static final String EXTRA_TO_PATH =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
  public static final String EXTRA_ACCEPT_HEADER =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";
  public static final String EXTRA_AUTOPLAY =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";
  public static final String EXTRA_AUDIO_CACHE_FILENAME =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
  public static final String EXTRA_PROGRESS_BYTES =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";
  public static final String EXTRA_TOTAL_BYTES =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
  /**
   * AudioCacheUpdater broadcasts name the item with EXTRA_KEY and its file with EXTRA_PATH rather
   * than EXTRA_FROM_URI and EXTRA_TO_PATH. The FileDownloader receiver sets this pair on the
   * intent it forwards to the updater.
   */
  public static final String EXTRA_KEY =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
  public static final String EXTRA_PATH =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
  public static final String EXTRA_FILE =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
  public static final String EXTRA_STATUS =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
  /**
   * With ACTION_SAVE_CACHE, true skips the save unless hasChangedSinceSave reports a change. When
   * absent it defaults to false and the save is attempted.
   */
  public static final String EXTRA_ONLY_IF_CHANGED =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_OVERWRITE =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";
  public static final String EXTRA_TIMESTAMP =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";
  /**
   * Read from loader broadcasts. True means the loaded file is folded into the active map and then
   * deleted instead of becoming the active file, and it changes how LOADED, FILE_NOT_FOUND and
   * ERROR are handled.
   */
  public static final String EXTRA_MERGE_AND_DELETE =
      "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

  /**
   * Used both to create the channel on Android O and later and to build the download notification,
   * so the two uses must stay equal.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  /**
   * Passed as the size to each AudioCacheMap this service creates: in the field initializer, in
   * onCreate and in setActiveFile.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Empty means no active file; saves and loads that fall back to it are then dropped by the
   * length checks in startSaver and startLoader. enqueueDownload stamps it into each download
   * request so the receivers can tell whether a result belongs to the active file.
   */
  String currentFileName = "";  // Set to the active filename for the cache.
  /**
   * Name of the load in flight; startLoader refuses to start it again, and loader CANCELLED,
   * FILE_NOT_FOUND and non-merge ERROR broadcasts for other names are ignored. Reset to empty when
   * such a load ends, and in onCreate and onDestroy.
   */
  private String loadingFileName;
  /**
   * Name of the save in flight. startSaver will not start a second save of the same name, and
   * saver broadcasts for other names are ignored. Starts null and is set to empty in onCreate;
   * String.equals against null is simply false.
   */
  private String pendingSaveFileName;
  /**
   * Both times are System.currentTimeMillis values starting at 0, so hasChangedSinceSave is false
   * until the first status change or load. lastSaveTime moves only when a SAVED broadcast confirms
   * the pending save.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads still holding the foreground notification. The receivers lower it and
   * clamp it at 0, so completions that were never counted cannot drive it negative.
   */
  private int activeDownloadCount;
  /**
   * Optional second observer of status changes; statusListener forwards to it when it is not null.
   */
  private StatusListener listener;
  /**
   * A name to load once the current save finishes. Each saver outcome that matches the pending
   * save starts and empties it, and startLoader empties it when it starts that name directly.
   */
  private String queuedLoadFileName = "";

  // URIs of downloads that are queued or in progress. Used for tracking when the
  // foreground notification can be stopped again.
  private Set<String> pendingDownloads;

  // Remembers which AudioCacheMap object is associated with which cache filename,
  // independent of the lifetime of a single service instance.
  private static Map<String, AudioCacheMap> caches;

  /**
   * Registers or unregisters the map for a cache name in the static table. Null or empty names are
   * ignored. A null map removes the entry, since ConcurrentHashMap rejects null values. The table
   * is created lazily on first registration.
   */
  public static void registerCache(String fileName, AudioCacheMap cacheMap) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    if (caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null) {
      return;
    }
    if (cacheMap != null) {
      caches.put(fileName, cacheMap);
    } else {
      caches.remove(fileName);
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when nothing is registered
   * under the name.
   */
  public static AudioCacheMap getCache(String fileName) {
    AudioCacheMap cacheMap = null;
    if (fileName != null && fileName.length() > 0 && caches != null) {
      cacheMap = caches.get(fileName);
    }
    return cacheMap;
  }

  /**
   * Reads the persistent flag that markNotFound sets, kept in the private preferences file
   * "AudioCacheService" under "notfound_" plus the cache name. An empty name returns false without
   * reading.
   */
  static boolean isMarkedNotFound(Context context, String fileName) {
    boolean notFound = false;
    if (fileName.length() > 0) {
      SharedPreferences preferences =
          context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
      if (preferences != null) {
        notFound = preferences.getBoolean("notfound_" + fileName, false);
      }
    }
    return notFound;
  }

  /**
   * Persists the not-found flag for a cache name. It is used after a merge-and-delete load
   * consumed the file or after the loader reported such a file missing. Null or empty names are
   * skipped.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    SharedPreferences preferences =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + fileName, true);
        // apply writes to disk in the background, so the caller is not blocked; the in-memory
        // preferences see the new value at once.
        editor.apply();
      }
    }
  }

  /**
   * Attached as the deleteListener of whichever map is active. Deletions the map performs become
   * DELETED broadcasts, or an ERROR broadcast carrying the formatted message.
   */
  private AudioCacheMap.DeleteListener cacheMapListener =
      new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDelete(String fileName, String fullPath,
                               boolean deleted) {
      if (deleted) {
            notifyDeleted(fileName, fullPath);
      } else {
        notifyErrorFor(fileName,
            getString(R.string.unable_to_delete_file, fullPath));
      }
    }
  };

  /**
   * Created with the instance; onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
   * setActiveFile and the loader receiver may swap in a registered map, and onDestroy sets it to
   * null, which the public item methods check for.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);

  /**
   * Attached to each map that becomes active. Every status change stamps lastChangeTime, which
   * lets saveIfChanged and ONLY_IF_CHANGED saves go ahead. It then broadcasts STATUS_CHANGE and
   * forwards the change to listener.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String fileName,
                                      CacheItem.CacheItemState status) {
      // Remember when we saw the last status change. We use this info when
      // we want to save the cache. If no change happened, we don't save.
      lastChangeTime = System.currentTimeMillis();

      // Broadcast the event.
      Intent intent = new Intent();
      intent.setAction(AUDIO_CACHE_STATUS_CHANGED_BROADCAST);
      intent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, fileName);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

      // Forward the change to the registered listener.
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(fileName, status);
      }
    }
  };

  /**
   * Every download that enqueueDownload starts raises activeDownloadCount here. Each
   * finished, cancelled or failed pending download lowers it, and the foreground notification is
   * removed only at zero. Example: two downloads enqueued give 2. The first DOWNLOADED leaves 1
   * and the notification stays. The second brings it to 0, which triggers saveIfChanged and
   * stopForeground.
   */
  private void startForegroundNotification(Notification notification) {
    ++this.activeDownloadCount;
    // The PROGRESS handler's notify call uses the same id, so progress updates replace this
    // notification's content rather than adding a second one.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The guard makes repeat requests for a name whose save is still pending into no-ops. A
   * different name replaces pendingSaveFileName, so only the most recent save's broadcasts are
   * acted on.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0 && cacheMap != null
        && !fileName.equals(this.pendingSaveFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The map is registered under the name before the saver starts, so getCache for that name
      // returns this map. This still holds when onDestroy saves just before dropping its own
      // reference.
      AudioCacheService.registerCache(fileName, cacheMap);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
      this.pendingSaveFileName = fileName;
      // On Android O and later this uses startForegroundService, which requires the started
      // service to call startForeground promptly; earlier versions use startService.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Saves the active map under currentFileName only when a status change or load has happened
   * since the last confirmed save. It is called when the download count drops to zero and from
   * onDestroy.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(this.currentFileName, this.cacheMap);
    }
  }

  void saveCache(String fileName) {
    startSaver(fileName, this.cacheMap);
  }

  /**
   * Starts AudioCacheLoader for a name unless it is null, empty or already loading. The result
   * comes back to AudioCacheLoaderReceiver, which matches it against loadingFileName or
   * currentFileName.
   */
  void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0
        && !fileName.equals(this.loadingFileName)) {
      // Start the loader
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra(EXTRA_FILENAME, fileName);
      this.loadingFileName = fileName;
      startService(loaderIntent);
      // Starting the queued name directly counts as serving the queue, so a later saver broadcast
      // does not load it a second time.
      if (fileName.equals(this.queuedLoadFileName)) {
        this.queuedLoadFileName = "";
      }
    }
  }

  /**
   * Example: a status change at 5000 after a confirmed save at 4000 gives true. A save confirmed
   * at 6000 turns it false until the next change.
   */
  private boolean hasChangedSinceSave() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Built once and reused, so the PROGRESS handler only swaps the content text and progress bar.
   * setOnlyAlertOnce keeps those repeated updates from alerting again, and setOngoing keeps the
   * user from swiping the notification away.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String contentTitle = getString(R.string.status_downloading);
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(),
                                         NOTIFICATION_CHANNEL_ID)
          .setContentTitle(contentTitle)
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, rather than onBind, when clients bind again
    // after all have unbound.
    return true;
  }

  /**
   * Sets up everything the intent and binder paths rely on: the broadcast manager, the
   * notification channel, and a usable map with statusListener attached. It also registers the
   * four receivers that close the loops started by saver, loader, updater and downloader requests.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)
        this.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. This channel has low importance, is hidden
    // on the lock screen and has no badge, light or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel =new NotificationChannel(
          NOTIFICATION_CHANNEL_ID, channelName, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // AudioCacheMap.EMPTY is compared by identity; any map other than null or that instance is
    // kept.
    if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
      this.cacheMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.cacheMapListener);
    }
    // The field initializer passes only the delete listener, so the status listener is attached
    // here.
    this.cacheMap.statusListener = this.statusListener;
    // Each receiver is created and registered only while its field is null. onDestroy unregisters
    // it and nulls the field, so a later onCreate registers it again.
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter =
          new IntentFilter("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(downloaderReceiver,
                                      downloaderIntentFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver,
                                      intentFilter);
        // Registering the saver receiver also clears the pending save name, so no earlier name
        // blocks startSaver.
        pendingSaveFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver,
                                      intentFilter);
        // This likewise clears the loading name, so startLoader accepts the first request.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver,
                                      intentFilter);
      }
    }
  }

  /**
   * The set is created on first use and set back to null by the receivers when emptied. Because it
   * is a set, adding a URI twice keeps one entry.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Dispatches on the action; the intent and its action must not be null. ACTION_START_SERVICE and
   * ACTION_SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means Android does
   * not restart the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START_SERVICE)) {
      // Nothing to do; starting the service is enough.
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // A missing or empty EXTRA_FILENAME falls back to the active file. With neither, the empty
      // name reaches startSaver, which ignores it.
      if ((fileName == null || fileName.length() == 0)
          && (this.currentFileName != null
          && this.currentFileName.length() > 0)) {
        fileName = this.currentFileName;
      }
      boolean onlyIfChanged =
          intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
      // Example: ONLY_IF_CHANGED true with lastChangeTime 5000 and lastSaveTime 6000 skips the
      // save. Without the extra, the save is requested regardless.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if ((fileName == null || fileName.length() == 0)
          && (this.currentFileName != null
          && this.currentFileName.length() > 0)) {
        fileName = this.currentFileName;
      }
      // Same fallback as the save branch; startLoader then ignores empty names and names already
      // loading.
      startLoader(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // Nothing to do.
    } else if (action.equals(ACTION_DOWNLOAD)) {
      // This action enqueues a file download.
      String fromURI =
          intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      boolean overwrite =
          intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
      boolean autoPlay =
          intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
      PendingIntent autoPlayIntent =
          intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
      // The boolean result of enqueueDownload is not used here; broadcasts report the outcome.
      enqueueDownload(fromURI, overwrite, autoPlay, autoPlayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromURI =
          intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      // When the file exists, the outcome arrives later as DELETED or ERROR. When it is already
      // gone, the item is reset with no broadcast.
      deleteItem(fromURI);
    }
    return START_NOT_STICKY;
  }

  /**
   * Broadcasts ERROR with an empty EXTRA_FILE and no message. It is used where the failing name is
   * not passed on: saver and loader failures, and downloader errors without a message.
   */
  final void notifyError() {
    Intent billboardIntent = new Intent();
    billboardIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
    billboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    billboardIntent.putExtra(EXTRA_FILE, "");
    this.localBroadcastManager.sendBroadcast(billboardIntent);
  }

  /**
   * ERROR variant that names the item and carries a readable message, as used for failed
   * deletions.
   */
  final void notifyErrorFor(String fileName, String errorMessage) {
    Intent billboardIntent = new Intent();
    billboardIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
    billboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    billboardIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    billboardIntent.putExtra(EXTRA_FILE, fileName);
    this.localBroadcastManager.sendBroadcast(billboardIntent);
  }

  /**
   * LOADED carries the name under EXTRA_FILENAME; in the merge case this is the merged file's
   * name, not currentFileName.
   */
  final void notifyLoaded(String fileName) {
    Intent loadedBillboardIntent = new Intent();
    loadedBillboardIntent.setAction(AUDIO_CACHE_LOADED_BROADCAST);
    loadedBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    loadedBillboardIntent.putExtra(EXTRA_FILENAME, fileName);
    this.localBroadcastManager.sendBroadcast(loadedBillboardIntent);
  }

  final void notifyDeleted(String fromURI, String fullPath) {
    Intent deletedBillboardIntent = new Intent();
    deletedBillboardIntent.setAction(AUDIO_CACHE_DELETED_BROADCAST);
    deletedBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    deletedBillboardIntent.putExtra(EXTRA_FROM_URI, fromURI);
    deletedBillboardIntent.putExtra(EXTRA_TO_PATH, fullPath);
    this.localBroadcastManager.sendBroadcast(deletedBillboardIntent);
  }

  /**
   * True only while the URI is in pendingDownloads. enqueueDownload and DOWNLOADING broadcasts
   * fill that set, and the completion, cancel and error handlers drain it. A null URI gives false.
   */
  final boolean isPendingDownload(String fromURI) {
    boolean pending = false;
    if (pendingDownloads != null && fromURI != null) {
      pending = pendingDownloads.contains(fromURI);
    }
    return pending;
  }

  final void notifyDownloaded(String fromURI, String fullPath) {
    Intent downloadCompleteBillboardIntent = new Intent();
    downloadCompleteBillboardIntent.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST);
    downloadCompleteBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    downloadCompleteBillboardIntent.putExtra(EXTRA_FROM_URI, fromURI);
    downloadCompleteBillboardIntent.putExtra(EXTRA_TO_PATH, fullPath);
    this.localBroadcastManager.sendBroadcast(downloadCompleteBillboardIntent);
  }

  /**
   * Sent instead of a download when a non-overwrite request finds the item cached with its file on
   * disk.
   */
  private void notifyAlreadyCached(String fromURI, String toPath) {
    Intent alreadyCachedBillboardIntent = new Intent();
    alreadyCachedBillboardIntent.setAction(AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST);
    alreadyCachedBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    alreadyCachedBillboardIntent.putExtra(EXTRA_FROM_URI, fromURI);
    alreadyCachedBillboardIntent.putExtra(EXTRA_TO_PATH, toPath);
    this.localBroadcastManager.sendBroadcast(alreadyCachedBillboardIntent);
  }

  /**
   * Shared by saver and loader cancellations; EXTRA_FILENAME holds the cache file name.
   */
  final void notifyCancelled(String fileName) {
    Intent cancelBillboardIntent = new Intent();
    cancelBillboardIntent.setAction(AUDIO_CACHE_CANCELLED_BROADCAST);
    cancelBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
    cancelBillboardIntent.putExtra(EXTRA_FILENAME, fileName);
    this.localBroadcastManager.sendBroadcast(cancelBillboardIntent);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Unregisters all receivers first, so no worker broadcast reaches a service being torn down, and
   * empties the pending save and load names along with them.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      saverReceiver = null;
      this.pendingSaveFileName = "";
    }
    if (loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      loaderReceiver = null;
      this.loadingFileName = "";
    }
    if (updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      updaterReceiver = null;
    }
    // Must run before cacheMap is nulled, because startSaver needs the map. startSaver registers
    // the map statically under currentFileName, so it stays reachable through getCache after this
    // service lets go of it.
    saveIfChanged();
    if (this.cacheMap != null) {
      // Detaching the listeners stops a registered map, which can outlive this service in the
      // static table, from calling back into a destroyed instance.
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Closes the loop opened by startSaver. Each outcome counts only when its EXTRA_FILENAME equals
   * pendingSaveFileName. It then clears that name so startSaver accepts the next save, and starts
   * any queued load. Only SAVED updates lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null &&
            fileName.equals(AudioCacheService.this.pendingSaveFileName)) {
          // Stamping here, not when the save starts, means a save that fails or is cancelled
          // leaves the map still marked as changed.
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          Intent billboardIntent = new Intent();
          billboardIntent.setAction(AudioCacheService.AUDIO_CACHE_SAVED_BROADCAST);
          billboardIntent.addCategory(AudioCacheService.CACHE_SERVICE_BROADCAST_CATEGORY);
          billboardIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(billboardIntent);
          AudioCacheService.this.pendingSaveFileName = "";
          // The queued load is started after the pending save has ended, whichever of the three
          // outcomes it had.
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            startLoader(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null
            && fileName.equals(AudioCacheService.this.pendingSaveFileName)) {
          AudioCacheService.this.notifyCancelled(fileName);
          AudioCacheService.this.pendingSaveFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            startLoader(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName != null
            && fileName.equals(AudioCacheService.this.pendingSaveFileName)) {
          AudioCacheService.this.notifyError();
          AudioCacheService.this.pendingSaveFileName = "";
          if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
            startLoader(queuedLoadFileName);
            queuedLoadFileName = "";
          }
        }
      }
    }
  }

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Closes the loop opened by startLoader. A plain LOADED is accepted only for currentFileName.
   * With EXTRA_MERGE_AND_DELETE, the named file's registered map replaces the active one instead
   * of that file becoming the active file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    public AudioCacheLoaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName != null && fileName.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          // On the merge path, the loaded file must differ from currentFileName and its map must
          // already be registered under its name. Otherwise nothing is merged and no LOADED
          // broadcast follows.
          if (mergeAndDelete) {
            boolean merged = false;
            if (fileName.length() > 0 &&
                !fileName.equals(AudioCacheService.this.currentFileName)) {
              AudioCacheMap fileCacheMap = AudioCacheService.getCache(fileName);
              if (fileCacheMap != null) {
                merged = true;
                // The loaded map takes over this service's listeners before it becomes the active
                // map, so its deletions and status changes are reported here.
                fileCacheMap.deleteListener = cacheMapListener;
                fileCacheMap.statusListener = statusListener;
                // merge is called on the loaded map with the current one. This is skipped when
                // they are the same instance or no map is active.
                if (fileCacheMap != AudioCacheService.this.cacheMap
                    && AudioCacheService.this.cacheMap != null) {
                  fileCacheMap.merge(AudioCacheService.this.cacheMap);
                }
                // The loaded map now serves under the active name. The static table entry for
                // currentFileName points at it, and its own entry is removed below.
                AudioCacheService.this.cacheMap = fileCacheMap;
                AudioCacheService.registerCache(AudioCacheService.this.currentFileName,
                    AudioCacheService.this.cacheMap);
                // Delete the merged cache file
                File f = getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String fullPath = f.getAbsolutePath();
                if (f.exists()) {
                  // FileDeleteTask removes the file in the background. Only a file that exists is
                  // handed to it, and its result is discarded.
                  FileDeleteTask task =
                      new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                          // The result of removing the merged file is not reported.
                        }
                      });
                  task.execute(fullPath);
                }
                // Records that this file was merged and deleted; isMarkedNotFound reads the flag.
                markNotFound(AudioCacheService.this, fileName);
                // The merged cache is no longer needed under its own name.
                if (caches != null && fileName.length() > 0) {
                  caches.remove(fileName);
                }
              }
            }
            // A successful merge counts as a change, so the merged map is saved under
            // currentFileName at the next saveIfChanged.
            if (merged) {
              // Remember when we saw the last status change. We use this info when
              // we want to save the cache. If no change happened, we don't save.
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              notifyLoaded(fileName);
            }
          } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
            // With a map registered under this name, setActiveFile adopts it and merges the
            // current map in. With none, it creates a fresh map, and its startLoader call is
            // skipped if loadingFileName still equals this name, which holds until the last line
            // of this branch.
            setActiveFile(fileName, true);
            if (fileName.equals(queuedLoadFileName)) {
              queuedLoadFileName = "";
            }
            // Remember when we saw the last status change. We use this info when
            // we want to save the cache. If no change happened, we don't save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            notifyLoaded(fileName);
            AudioCacheService.this.loadingFileName = "";
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Cancellations for names other than the pending load are ignored.
        if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
          AudioCacheService.this.notifyCancelled(fileName);
          AudioCacheService.this.loadingFileName = "";
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete =
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // In merge mode a missing file is only flagged, with no error broadcast. In normal mode it
        // is an error only for the pending load.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
          AudioCacheService.this.notifyError();
          AudioCacheService.this.loadingFileName = "";
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete =
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Merge-mode errors are dropped silently, and loadingFileName is left as it was.
        if (!mergeAndDelete
            && fileName != null
            && fileName.equals(AudioCacheService.this.loadingFileName)) {
          AudioCacheService.this.notifyError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }

  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Receives AudioCacheUpdater outcomes for downloads recorded in a cache file other than the
   * active one. For a URI still in pendingDownloads, each outcome removes it and releases one unit
   * of activeDownloadCount. SAVED also broadcasts DOWNLOADED and may fire the autoplay
   * PendingIntent.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    public AudioCacheUpdaterReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_KEY);
        if (fileName != null && fileName.length() > 0) {
          String fullPath = intent.getStringExtra(EXTRA_PATH);
          boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          // Autoplay fires before the DOWNLOADED broadcast. A PendingIntent cancelled by its
          // creator is skipped without error.
          if (autoPlay) {
            PendingIntent autoPlayIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Both branches broadcast DOWNLOADED; only a pending URI also releases its share of the
          // foreground notification.
          if (isPendingDownload(fileName)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileName);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(fileName, fullPath);
            // Make sure we don't keep the foreground notification running
            // longer than we have to.
            --activeDownloadCount;
            // Example: a count of 1 becomes 0, so the map is saved if changed and the notification
            // is removed. A count already at 0 would fall to -1 and is clamped back to 0.
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            notifyDownloaded(fileName, fullPath);
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_KEY);
        if (fileName != null && fileName.length() > 0) {
          if (isPendingDownload(fileName)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileName);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloadCount;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
        String fileName = intent.getStringExtra(EXTRA_KEY);
        if (fileName != null && fileName.length() > 0) {
          if (isPendingDownload(fileName)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fileName);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloadCount;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }



  }

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Receives FileDownloader broadcasts. A broadcast is acted on when it belongs to the active
   * cache file, judged by EXTRA_AUDIO_CACHE_FILENAME, or when the active map already holds the
   * URI. Results update cacheMap, and a finished download for another file is also forwarded to
   * AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the broadcasts sent by FileDownloader.
      String intentAction = intent.getAction();
      String fileBeingHandled =
          intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // When no file is active, currentFileName is empty, so a broadcast whose cache name extra is
      // also empty counts as the current cache.
      boolean handlingCurrentCache = (fileBeingHandled != null
          && fileBeingHandled.equals(AudioCacheService.this.currentFileName));
      if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        boolean handlingCache =
            (fromURI != null && fromURI.length() > 0) &&
            (handlingCurrentCache
                || AudioCacheService.this.cacheMap.hasItem(fromURI));
        if (handlingCache) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          AudioCacheService.this.cacheMap.
              setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADING);
          // Recording the URI as pending makes the completion, cancel and error handlers below
          // treat it as counted. Adding a URI that enqueueDownload already added leaves one entry.
          AudioCacheService.this.addPendingDownload(fromURI);
          Intent downloadingBillboardIntent = new Intent();
          downloadingBillboardIntent.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST);
          downloadingBillboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
          downloadingBillboardIntent.putExtra(EXTRA_FROM_URI, fromURI);
          downloadingBillboardIntent.putExtra(EXTRA_TO_PATH, toPath);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingBillboardIntent);
        }
      }
      // This starts a new if chain, separate from the DOWNLOADING check above. The actions are
      // distinct, so at most one branch runs.
      if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          boolean handlingCache =
              handlingCurrentCache
                  || AudioCacheService.this.cacheMap.hasItem(fromURI);
          if (handlingCache) {
            String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
            AudioCacheService.this.cacheMap.setCached(fromURI, true);
            AudioCacheService.this.cacheMap.
                setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoPlay) {
              PendingIntent autoPlayIntent =
                  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // This is computed before the URI is removed from pendingDownloads below. Computed
            // afterwards, isPendingDownload would be false and the count would not drop for
            // downloads of other files.
            boolean fileKnown =
                handlingCurrentCache
                    || isPendingDownload(fromURI);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromURI);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            notifyDownloaded(fromURI, fullPath);
            if (fileKnown) {
              // Make sure we don't keep the foreground notification running
              // longer than we have to.
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          if (!handlingCurrentCache) {
            // The download belongs to another cache file; let the updater record it there.
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // A download for another cache file goes to AudioCacheUpdater, provided the cache
            // name, URI and path are all non-empty. The updater receiver above handles its reply.
            // If the active map also holds the URI, both the update above and this forwarding run.
            if (fileBeingHandled != null && !fileBeingHandled.isEmpty()
                && fromURI != null && !fromURI.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
              Intent saverIntent =
                  new Intent("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                             AudioCacheService.this.getApplicationContext(),
                             AudioCacheUpdater.class);
              if (intent != null) {
                // All downloader extras, including autoplay, are copied first; then the cache name
                // and the EXTRA_KEY and EXTRA_PATH pair are set.
                saverIntent.putExtras(intent.getExtras());
              }
              saverIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                   fileBeingHandled);
              saverIntent.putExtra(EXTRA_KEY, fromURI);
              saverIntent.putExtra(EXTRA_PATH, toPath);
              // Started as a foreground service, like the saver.
              ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
            }
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          boolean handlingCache =
              handlingCurrentCache
                  || AudioCacheService.this.cacheMap.hasItem(fromURI);
          if (handlingCache) {
            // When both extras are missing they default to 0, and setProgress(0, 0, false) shows
            // no progress bar.
            long progressBytes =
                intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
            String toPathValue = intent.getStringExtra(EXTRA_TO_PATH);
            String fileOnlyValue;
            if (toPathValue != null) {
              // Extract just the file name from the path.
              fileOnlyValue = "";
              // Example: "/data/cache/tone.mp3" gives "tone.mp3". "C:\x\y.ogg", with no forward
              // slash, falls back to the backslash and gives "y.ogg". "tone.mp3" has neither and
              // is used whole. A trailing slash gives an empty name.
              int slashIndex = toPathValue.lastIndexOf('/');
              if (slashIndex < 0) {
                slashIndex = toPathValue.lastIndexOf('\\');
              }
              if (slashIndex >= 0) {
                ++slashIndex;
                fileOnlyValue = toPathValue.substring(slashIndex);
              } else {
                // If there's no slash, assume the value is the file name only.
                fileOnlyValue = toPathValue;
              }
            } else {
              fileOnlyValue = "";
            }
            // Byte counts are narrowed to int for setProgress; counts above Integer.MAX_VALUE do
            // not keep their value.
            Notification notification =
                getNotificationBuilder()
                    .setContentText(fileOnlyValue)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
            // Updates the notification shown through startForeground by reusing its id. Progress
            // alone never changes activeDownloadCount.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          boolean handlingCache =
              handlingCurrentCache
                  || AudioCacheService.this.cacheMap.hasItem(fromURI);
          if (handlingCache) {
            AudioCacheService.this.cacheMap.
                setStatus(fromURI, CacheItem.CacheItemState.CANCELLED);
            // A current-file download or a pending URI releases one unit of the count; the status
            // change above happens either way.
            if (handlingCurrentCache
                || isPendingDownload(fromURI)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromURI);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(intentAction)) {
        String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromURI != null && fromURI.length() > 0) {
          boolean handlingCache =
              handlingCurrentCache
                  || AudioCacheService.this.cacheMap.hasItem(fromURI);
          if (handlingCache) {
            AudioCacheService.this.cacheMap.
                setStatus(fromURI, CacheItem.CacheItemState.ERROR);
            // A non-empty message is passed on with the URI under EXTRA_FILE. Otherwise
            // notifyError sends a bare ERROR with an empty EXTRA_FILE.
            String errorMessage =
                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent billboardIntent = new Intent();
              billboardIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
              billboardIntent.addCategory(CACHE_SERVICE_BROADCAST_CATEGORY);
              billboardIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
              billboardIntent.putExtra(EXTRA_FILE, fromURI);
              AudioCacheService.this.localBroadcastManager.sendBroadcast(billboardIntent);
            } else {
              AudioCacheService.this.notifyError();
            }
            if (handlingCurrentCache
                || isPendingDownload(fromURI)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromURI);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              --activeDownloadCount;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Switches the active cache file. With no map registered for the name, a fresh map is registered
   * and a load is started. With one registered, it gets this service's listeners, and merge is
   * called on it with the current map when mergeCurrentMap is true and the maps differ.
   * currentFileName is set last; startLoader does not read it.
   */
  final void setActiveFile(String fileName,
                                  boolean mergeCurrentMap) {
    // getCache returns null for an empty name, so an empty fileName takes the fresh-map branch,
    // where registerCache and startLoader then ignore the name.
    AudioCacheMap foundCacheMap = AudioCacheService.getCache(fileName);
    if (foundCacheMap == null) {
      this.cacheMap =
          new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, this.cacheMapListener);
      this.cacheMap.statusListener = this.statusListener;
      AudioCacheService.registerCache(fileName, this.cacheMap);
      startLoader(fileName);
    } else {
      foundCacheMap.deleteListener = this.cacheMapListener;
      foundCacheMap.statusListener = this.statusListener;
      if (mergeCurrentMap && this.cacheMap != null
          && foundCacheMap != this.cacheMap) {
        // Copy over any cached entries.
        foundCacheMap.merge(this.cacheMap);
      }
      this.cacheMap = foundCacheMap;
    }
    this.currentFileName = fileName;
  }

  /**
   * The named file stops being the active one; its map stays registered.
   */
  final void closeCache(String fileName) {
    // Other names are ignored. The map itself stays in cacheMap, so item calls keep working on it.
    if (fileName != null && fileName.equals(this.currentFileName)) {
      this.currentFileName = "";
    }
  }

  /**
   * A plain download request with no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean enqueueItem(String fromURI) {
    return enqueueDownload(fromURI, false, false, null);
  }

  public final boolean enqueueDownload(String fromURI, boolean overwrite,
                                       boolean autoPlay, PendingIntent autoPlayIntent) {
    // A URI already pending returns true at once, without a second notification start, count
    // increment or download. The notification starts only with a download.
    boolean performDownload = isPendingDownload(fromURI); // Short-circuit
    if (!performDownload) {
      if (cacheMap != null
          && (fromURI != null && fromURI.length() > 0)) {
        boolean inCache = false;
        String toPath = "";
        // Without overwrite, a cached item whose file still exists is answered from the cache:
        // status READY, an ALREADY_IN_CACHE broadcast and a true result, with no download or
        // notification. If the file is gone, a new download follows.
        if (!overwrite && this.cacheMap.isCached(fromURI)) {
          toPath = this.cacheMap.getPath(fromURI);
          File pathFile = new File(toPath);
          if (pathFile.exists()) {
            inCache = true;
            this.cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
            notifyAlreadyCached(fromURI, toPath);
            performDownload = true;
          }
        }
        if (!inCache) {
          // When DownloadPolicy.isAllowed is false, nothing is queued and the result is false.
          if (DownloadPolicy.isAllowed()) {
            this.cacheMap.setStatus(fromURI, CacheItem.CacheItemState.QUEUED);
            File cacheDirectory = new File(this.cacheMap.getDirectory());
            //noinspection ResultOfMethodCallIgnored
            cacheDirectory.mkdirs();
            // createPath gives the target path, which setPath stores on the item, so the
            // downloader extra below reads back the same path.
            toPath = this.cacheMap.createPath(fromURI);
            // Make sure the individual item in the cache has the correct path.
            this.cacheMap.setPath(fromURI, toPath);
            // Prepare the download request.
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(EXTRA_FROM_URI, fromURI);
            downloaderIntent.putExtra(EXTRA_TO_PATH, this.cacheMap.getPath(fromURI));
            downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Stamps the active cache name, empty if none. FileDownloaderReceiver compares it with
            // currentFileName when results come back. If another file has become active meanwhile,
            // the result is routed to AudioCacheUpdater.
            downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoPlayIntent != null) {
              downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                        autoPlayIntent);
            }
            // The downloader is sent false here whatever the caller passed; overwrite only decides
            // whether the cache check above is skipped.
            downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
            // Reject HTML responses.
            ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
            unacceptableMIMETypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMIMETypes);
            // The content text stays empty until the first PROGRESS broadcast fills in the file
            // name.
            Notification notification =
                getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is raised before the download starts, so its completion broadcast has a
            // unit to release.
            startForegroundNotification(notification);
            startService(downloaderIntent);
            // Marking the URI pending makes a second request for it return true at the top without
            // another download.
            addPendingDownload(fromURI);
            performDownload = true;
          }
        }
      }
    }
    return performDownload;
  }

  /**
   * cacheMap is null after onDestroy. This returns CacheItem.empty() in that case, and the
   * accessors below return false or "", or do nothing.
   */
  public final CacheItem getItem(String fileName) {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(fileName);
    } else {
      return CacheItem.empty();
    }
  }

  public final boolean isItemCached(String fileName) {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(fileName);
    } else {
      return false;
    }
  }

  public final boolean hasItem(String fileName) {
    if (this.cacheMap != null) {
      return this.cacheMap.hasItem(fileName);
    } else {
      return false;
    }
  }

  /**
   * Pinning writes the same cached flag that completed downloads set and deleteItem clears.
   */
  public final void setItemPinned(String fileName, boolean pinned) {
    if (this.cacheMap != null) {
      this.cacheMap.setCached(fileName, pinned);
    }
  }

  public final String getCacheDirectory() {
    if (this.cacheMap != null) {
      return this.cacheMap.getDirectory();
    } else {
      return "";
    }
  }

  public final String getItemFile(String fromURI) {
    if (this.cacheMap != null) {
      return this.cacheMap.getFile(fromURI);
    } else {
      return "";
    }
  }

  public final String getItemPath(String fromURI) {
    if (this.cacheMap != null) {
      return this.cacheMap.getPath(fromURI);
    } else {
      return "";
    }
  }

  public final void setItemStatus(String fromURI, CacheItem.CacheItemState status) {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(fromURI, status);
    }
  }

  public final void setItemStatusWithProgress(String fromURI, int progress,
                                              CacheItem.CacheItemState status) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgressAndStatus(fromURI, progress, status);
    }
  }

  public final void setItemProgress(String fromURI, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(fromURI, progress);
    }
  }

  /**
   * Returns true once a cached item's removal is under way, before the outcome is known. It
   * returns false for a null map, an empty URI, an uncached item, or when DownloadPolicy.isAllowed
   * is false. A cached item with an empty stored path also returns true but changes nothing.
   */
  public final boolean deleteItem(final String fromURI) {
    boolean deleting = false;
    if (this.cacheMap != null && fromURI != null && fromURI.length() > 0
        && DownloadPolicy.isAllowed()) {
      if (this.cacheMap.isCached(fromURI)) {
        deleting = true;
        final String fullPath = this.cacheMap.getPath(fromURI);
        if (fullPath != null && fullPath.length() > 0) {
          File pathFile = new File(fullPath);
          if (pathFile.exists()) {
            // The callback captures the map that is current at call time, so the result is applied
            // to that map even if setActiveFile swaps cacheMap before the task finishes.
            final AudioCacheMap map = this.cacheMap;
            FileDeleteTask task =
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
              @Override
              public final void onResult(boolean result) {
                if (result) {
                  // Successfully deleted file
                  map.setCached(fromURI, false);
                  map.setStatus(fromURI, CacheItem.CacheItemState.READY);
                  notifyDeleted(fromURI, fullPath);
                } else {
                  // Error attempting to delete the file
                  notifyErrorFor(fromURI, getString(R.string.unable_to_delete_file, fullPath));
                }
              }
            });
            task.execute(fullPath);
          } else {
            // A file already gone from disk is reset synchronously, without a DELETED broadcast.
            cacheMap.setCached(fromURI, false);
            cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
          }
        }
      }
    }
    return deleting;
  }
}
