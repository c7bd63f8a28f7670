/*
 * Covers the row context menu actions on the sounds screen. These are setting a track as ringtone,
 * notification or alarm sound, the write-settings dialog, the refusal for live streams, and the
 * track info dialog for assets and for live streams whose status page is read over HTTP from a
 * local server. Permissions and app-op modes are set through Robolectric shadows. Results are read
 * from broadcasts, system settings, toasts and the latest dialog. The info tests wait for the
 * screen's showingTrackInfo flag before reading the dialog.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;

public class RingtoneTest extends ScreenHelper {

    @Test
    public void setsTheRowAsRingtoneNotificationAndAlarmSound() throws Exception {
        launch();
        // Copying to shared storage needs this permission; it is granted after launch and before
        // the first menu pick.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both the success and the error broadcast are recorded, so an ERROR would show up in the
        // final list.
        List<Intent> results = record(screen, PREFIX + "SetRingtoneService.RINGTONE_SET", PREFIX + "SetRingtoneService.ERROR");
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Index i pairs each menu entry with its RingtoneManager type and its public folder.
        for (int i = 0; i < 3; i++) {
            contextMenu(1, entries[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "beep.wav");
            assertTrue(copy.exists());
            // The copy must have the same length as the asset, and the default sound for that type
            // must point into the media store.
            assertEquals(screen.getAssets().openFd("beep.wav").getLength(), copy.length());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            assertTrue(String.valueOf(sound), sound != null && sound.toString().startsWith("content://media/"));
        }
        assertEquals(list("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), actions(results));
    }

    @Test
    public void withoutWriteSettingsTheDialogSendsTheUserToTheSystemScreenAndALiveStreamIsRefused() throws Exception {
        savePlaylist(RuntimeEnvironment.getApplication(), item("http://127.0.0.1:9/live", "Radio", "live"));
        launch();
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the pick opens a dialog, and its positive button must start
        // the system screen for granting that setting.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as alarm sound");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        // Once both the setting and storage are allowed, the same pick ends in a toast refusing
        // the live stream.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    private Dialog awaitInfo() throws InterruptedException {
        // Blocks until the screen reports the info dialog as showing, then takes the newest
        // dialog.
        host.await(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    private static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        launch();
        contextMenu(0, "Track info");
        // A progress dialog shows first while the info is fetched, and the info dialog follows it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = awaitInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A soft rising chime", text(info, R.id.description_text));
        assertEquals(View.VISIBLE, visibility(info, R.id.description_heading));
        // The artist, album, year and status-page parts are all hidden for an asset.
        for (int id : new int[]{R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading}) {
            assertEquals(View.GONE, visibility(info, id));
        }
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedFetchesItAgainBeforeTheSavedPlaylistLoads() throws Exception {
        savePlaylist(RuntimeEnvironment.getApplication(), item("beep.wav", "Beep", "asset"));
        launch();
        // pick leaves the fetch unrun, so the recreate happens while it is still pending.
        pick(0, "Track info");
        controller.recreate();
        screen = controller.get();
        // Android restores the managed progress dialog as it does here, before the load runs.
        screen.onPrepareDialog(Audio466449.DIALOG_GETTING_TRACK_INFO,
                screen.onCreateDialog(Audio466449.DIALOG_GETTING_TRACK_INFO));
        awaitInfo();
        // The recreated screen fetched the info again and shows the saved row, Beep.
        assertEquals("Beep", screen.trackInfoTitle);
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPageOrSkipsAMissingOneNextTime() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        Map<String, HttpHandler> pages = new HashMap<>();
        // A single handler serves every path. It counts each request and answers with the same
        // body, using status 200 only for /7.html and 404 for anything else.
        pages.put("/", exchange -> {
            requests.incrementAndGet();
            // The status page's seven comma-separated fields. The first (5) and the fifth (4) give
            // the listener counts, and the last is the song title.
            byte[] body = "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        HttpServer server = Host.serve(pages);
        try {
            savePlaylist(RuntimeEnvironment.getApplication(), item(Host.url(server, "/stream"), "Radio", "live"),
                    item(Host.url(server, "/gone/stream").replace("127.0.0.1", "localhost"), "Gone", "live"));
            launch();
            contextMenu(0, "Track info");
            Dialog info = awaitInfo();
            // The dialog title is the row title, a blank line, then the song title. The platform
            // line separator is turned into \n before comparing.
            assertEquals("Radio\n\nSong Title", text(info, R.id.title_text).replace(System.lineSeparator(), "\n"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
            assertEquals(View.VISIBLE, visibility(info, R.id.shoutcast_heading));
        } finally {
            server.stop(0);
        }
        // Robolectric prepares a managed dialog only when it creates it, so what the dialog would
        // show again is read from the fields that onPrepareDialog shows.
        screen.showingTrackInfo = false;
        contextMenu(1, "Track info");
        awaitInfo();
        // The Gone row's fetch fails: it leaves no status text, and its stream URL becomes
        // lastErrorUri.
        assertEquals("Gone", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals(screen.lastErrorUri, Host.url(server, "/gone/stream").replace("127.0.0.1", "localhost"));
        // The requests made so far; looking up the same failed URL again must not add to this
        // count.
        int asked = requests.get();
        screen.showingTrackInfo = false;
        contextMenu(1, "Track info");
        awaitInfo();
        assertEquals(asked, requests.get());
    }

    @Test
    public void aStatusPageMustHoldSevenFields() throws Exception {
        // Six commas separate the numeric fields, and the rest, commas included, is the
        // description, so "A, B" stays whole.
        assertEquals("A, B", LiveInfoTask.parse("1,0,2,3,4,64,A, B").getDescription());
        try {
            // A page without seven fields throws IOException.
            LiveInfoTask.parse("<html>Not found</html>");
            throw new AssertionError("parsed a page that is not a status page");
        } catch (IOException expected) {
        }
    }
}
