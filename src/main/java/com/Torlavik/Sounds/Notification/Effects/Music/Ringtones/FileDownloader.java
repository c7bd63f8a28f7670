/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the triggering intent's extras. onHandleIntent reads the request, downloadFile holds a
 * Wi-Fi lock around HttpDownloader, and a fresh DownloadProgressListener turns byte counts into
 * PROGRESS broadcasts. A CANCEL intent is acted on at once in onStartCommand on the main thread.
 * It sets volatile flags on the service and the current listener, which the worker reads.
 * onDestroy sets the same flags, and broadcastManager must be set in onCreate before any
 * broadcast.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener for the download in progress, replaced on each downloadFile call; onStartCommand
     * and onDestroy flip its cancelled flag from the main thread.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy and never cleared, so any later download this
     * instance handles ends in the cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Request now being handled, written by the worker thread and read on the main thread to
     * decide whether a cancel applies.
     */
    private volatile String sourceUrl;
    /**
     * TIMESTAMP extra of the current request, 0 when absent.
     */
    private volatile long timestamp;
    /**
     * Set on the main thread, before cancelled, by a cancel request that onStartCommand reports.
     */
    private volatile boolean cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target after a successful download, or at once if it exists and overwrite is
     * false. Returns null after an IOException, which is broadcast as ERROR, and null with no work
     * when either path is null. A directory target gets a name guessed from the URL, so a URL
     * ending in /tones/bell.mp3 into directory d gives d/bell.mp3.
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;
        if (fromUri != null && toFile != null) {
            file = new File(toFile);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                // Thrown before the try block, so it is not reported as ERROR and propagates out
                // of onHandleIntent.
                if (filename == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            // Skips the network and the DOWNLOADING broadcast; the caller then reports the
            // existing file as DOWNLOADED unless cancelled.
            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPath = file.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Extras are copied first so the FROM_URI and TO_PATH put below override
                // same-named ones.
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }

                broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                this.broadcastManager.sendBroadcast(broadcast);
                // Stored in the field before the download starts, so a cancel or onDestroy can
                // flag this listener while HttpDownloader runs.
                this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                this.broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // isHeld guards the release because acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }

            }

            return null;
        } else {
            return file;
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies that intent's extras; from onStartCommand these are the CANCEL
        // intent's own.
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }

        broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }

        broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a download still running as cancelled, for example after stopSelf from a cancel
        // request, which also stops further PROGRESS broadcasts.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued intent is no download.
        if ("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match a cancel against the running request.
        this.sourceUrl = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0L);
        String toFile = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", true);
        if (this.sourceUrl != null && toFile != null) {
            File file = this.downloadFile(this.sourceUrl, toFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over success: a cancelled run reports CANCELLED even if a file
            // came back, unless the cancel request has already reported it.
            if (this.cancelled) {
                if (!this.cancelReported) {
                    this.broadcastCancelled(this.sourceUrl, intent);
                }
            } else {
                // A null file here means downloadFile already broadcast ERROR, so nothing more is
                // sent.
                if (file != null) {
                    String toPath = file.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }

                    broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", this.sourceUrl);
                    broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; FROM_URI in the broadcast may then be
            // null.
            this.broadcastError(this.sourceUrl, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because the worker thread is busy with the current download;
            // super.onStartCommand still queues this intent, which onHandleIntent then skips.
            if (action != null && action.equals("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0L);
                boolean validTimestamp = true;
                // A cancel stamped before the running request is stale. Against a running request
                // stamped 200, a cancel stamped 100 is ignored, and one stamped 200 or 300
                // applies. A zero on either side skips the check.
                if (timestamp != 0L && this.timestamp != 0L && timestamp < this.timestamp) {
                    validTimestamp = false;
                }

                // && binds tighter than ||. A cancel without FROM_URI stops whatever runs,
                // whatever its timestamp. One with a URI must be non-empty, equal sourceUrl and
                // pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUrl) && validTimestamp) {
                    this.cancelReported = true;
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }

                    // Reports the current sourceUrl, which is null before any request and may
                    // still name a finished one.
                    this.broadcastCancelled(this.sourceUrl, intent);
                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts; its cancelled flag is written on
     * the main thread and returned on each progress call.
     */
    final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total but at least 2097152 bytes. A total of 100000000 gives
            // 5000000, while 10000000 gives 500000, so 2097152 is used. Before setTotalBytes the
            // total is 0, which also gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // After cancellation no PROGRESS is sent, and the returned flag tells HttpDownloader a
            // cancel was requested.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null) {
                    broadcast.putExtras(this.originalIntent.getExtras());
                }

                broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", this.fromUri);
                broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", currentBytes);
                // Whatever setTotalBytes last stored, 0 if it was never called.
                broadcast.putExtra("com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
