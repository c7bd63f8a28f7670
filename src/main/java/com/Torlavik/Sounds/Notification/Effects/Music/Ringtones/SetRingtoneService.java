/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, the asset folder and the
 * sound type from extras, then calls setSound. It sends one local broadcast per intent:
 * RINGTONE_SET on success, or ERROR for a missing item, a failed insert, or any I/O or runtime
 * exception. setSound picks the public folder from the type and fills it either from the app's
 * assets or by an HTTP download. It then inserts a media store row and points the system default
 * for that type at the new row.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track into the public folder for its sound type, adds it to the media store and makes it
 * the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action, so any path that skips the success assignment below
        // reports ERROR.
        String action = PREFIX + "ERROR";
        try {
            if (item != null && setSound(item, folder, type)) {
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Swallowed so that the broadcast below still goes out, but the ERROR action carries
            // no detail of the cause.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // Any other type code, such as TYPE_ALL, uses the ringtones folder, yet none of the
            // three IS_ flags below ends up true for it.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file;
        if (item.isAsset()) {
            // A null or empty folder means the item's uri is the asset path itself; for example,
            // folder "tones" with uri "bell.wav" opens "tones/bell.wav".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            // Only the last segment of the uri names the copy, so an existing file with that name
            // in the folder is overwritten.
            file = new File(dir, new File(item.uri).getName());
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } else {
            // The file name is guessed from the URL alone, since no content disposition or MIME
            // type is passed.
            file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
            HttpDownloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"),
                    new HttpDownloader.ProgressListener() {
                        @Override
                        public int getBufferSize() {
                            return 65536;
                        }

                        @Override
                        public boolean onProgress(long currentBytes) {
                            // Returning false never asks the downloader to stop, so the download
                            // always runs to its end.
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        // From Android 10 on the media store finds a file by its folder and name, not its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks internal or external media storage from the file's path.
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null row URI leaves the default sound unchanged and makes onHandleIntent broadcast
        // ERROR.
        if (uri == null) {
            return false;
        }
        // This call needs permission to write system settings; a SecurityException here is caught
        // in onHandleIntent and reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
