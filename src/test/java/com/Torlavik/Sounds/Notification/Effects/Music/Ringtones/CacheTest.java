/*
 * Robolectric tests of the downloading side of the audio cache, run against a loopback HTTP server
 * with three pages. The pages are a 6000-byte audio body, an HTML page, and a slow audio body that
 * stalls after 1000 bytes until the release latch opens. Each test builds a new Host, then drives
 * FileDownloader, AudioCacheService, AudioCacheMap or HttpDownloader directly or through pump. It
 * checks the broadcasts recorded, the files on disk and the cache files written. tearDown opens
 * the latch before stopping the server, so a stalled handler is never left waiting.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CacheTest extends ScreenHelper {
    /**
     * Each FileDownloader broadcast action is this prefix plus a suffix such as DOWNLOADED.
     */
    private static final String DOWNLOADER = PREFIX + "FileDownloader.broadcast.";
    private static final String CACHE = PREFIX + "AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp with each index mod 256, so a shifted or truncated copy fails the byte
     * comparison.
     */
    private final byte[] tone = new byte[6000];
    /**
     * Holds the slow page after its first 1000 bytes; a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /**
     * Sends a 200 reply with a fixed length, so the client learns the total size before the body.
     */
    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws Exception {
        // Created before any receiver is recorded, because the Host constructor resets the
        // broadcast registry those receivers live in.
        host = new Host();
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) i;
        }
        Map<String, HttpHandler> pages = new HashMap<>();
        pages.put("/tone.wav", exchange -> answer(exchange, "audio/wav", tone));
        pages.put("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        // Declares all 6000 bytes but sends only 1000, so a client sees progress yet cannot finish
        // until the latch opens.
        pages.put("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, tone.length);
            OutputStream out = exchange.getResponseBody();
            out.write(tone, 0, 1000);
            out.flush();
            try {
                release.await();
                out.write(tone, 1000, tone.length - 1000);
            } catch (InterruptedException | IOException ignored) {
                // The client went away.
            }
            exchange.close();
        });
        server = Host.serve(pages);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * A path starting with / becomes a URL on the test server; any other value, including null, is
     * passed as it is, so bad addresses and missing parameters can be tried.
     */
    private Intent download(String path, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, path == null ? null : path.startsWith("/") ? Host.url(server, path) : path)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(list("text/html")));
    }

    private Intent cacheAction(String action, String uri) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    @Test
    public void fileDownloaderDownloadsAndReportsEachFailure() throws Exception {
        List<Intent> got = record(app, DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED",
                DOWNLOADER + "ERROR", DOWNLOADER + "CANCELLED");
        File file = new File(app.getFilesDir(), "tone.wav");
        app.startService(download("/tone.wav", file.getPath()));
        host.pump();
        // For this small body the downloader sends a single PROGRESS between DOWNLOADING and
        // DOWNLOADED, and DOWNLOADED carries the absolute target path.
        assertEquals(list("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(got));
        assertEquals(file.getAbsolutePath(), got.get(2).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        got.clear();
        // The HTML reply, the 404 and the unparsable address each give DOWNLOADING then ERROR. The
        // null target path that follows fails before any DOWNLOADING is sent.
        for (String source : new String[]{"/page", "/nothing-here", "not a url"}) {
            app.startService(download(source, new File(app.getFilesDir(), "x").getPath()));
            host.pump();
        }
        app.startService(download("/tone.wav", null));
        host.pump();
        assertEquals(list("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions(got));
        assertTrue(got.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(got.get(3).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals("Invalid download parameters", got.get(6).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // No failed attempt leaves a partial file at the shared target.
        assertFalse(new File(app.getFilesDir(), "x").exists());
    }

    @Test
    public void cancelStopsADownloadUnderWayAndOneForAnotherAddressIsDropped() throws Exception {
        List<Intent> got = record(app, DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED",
                DOWNLOADER + "ERROR");
        File file = new File(app.getFilesDir(), "slow.wav");
        FileDownloader downloader = host.service(FileDownloader.class);
        // Called directly rather than through pump, so the download runs in the background while
        // the loop below idles the main looper.
        downloader.onStartCommand(download("/slow.wav", file.getPath()), 0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the first PROGRESS, which the slow page allows before it
        // stalls.
        while (got.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel for another URL must be dropped; only the one naming the running URL stops
        // it.
        downloader.onStartCommand(new Intent(cancel).putExtra(AudioCacheService.EXTRA_FROM_URI, Host.url(server, "/tone.wav")), 0, 2);
        downloader.onStartCommand(new Intent(cancel).putExtra(AudioCacheService.EXTRA_FROM_URI, Host.url(server, "/slow.wav")), 0, 3);
        // Opened only after both cancels are queued, so the download cannot complete before they
        // arrive.
        release.countDown();
        host.pump();
        assertEquals(list("PROGRESS", "CANCELLED"), actions(got));
        // The cancelled download removes its partial file.
        assertFalse(file.exists());

        // Without an address a cancel stops whatever runs, here nothing.
        got.clear();
        app.startService(cancel);
        host.pump();
        assertEquals(list("CANCELLED"), actions(got));
    }

    @Test
    public void theCacheDownloadsOnceDeletesSavesAndLoadsItsFile() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Points the cache at a test file so the saved state can be read back with
        // AudioCacheLoader.
        cache.setActiveFile("test_cache.dat", false);
        host.pump();
        List<Intent> got = record(app, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        String url = Host.url(server, "/tone.wav");
        cache.onStartCommand(cacheAction("DOWNLOAD", url), 0, 1);
        // The foreground notification is up as soon as the command is accepted, before any pump
        // runs the download.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        host.pump();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isItemCached(url));
        File file = new File(cache.getItemPath(url));
        // The cached copy is named after the URL's last segment inside the cache directory.
        assertEquals(new File(cache.getCacheDirectory(), "tone.wav"), file);
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
        // The download also saves the cache file, which shows up as the first SAVED in the final
        // list.
        assertTrue(AudioCacheLoader.read(app, "test_cache.dat").isCached(url));

        // A repeat download of a cached URL only broadcasts ALREADY_IN_CACHE, and the empty URL
        // adds none of the recorded broadcasts.
        app.startService(cacheAction("DOWNLOAD", url));
        app.startService(cacheAction("DOWNLOAD", ""));
        host.pump();
        assertTrue(shadowOf(cache).isForegroundStopped());
        app.startService(cacheAction("DELETE", url));
        // Deletion finishes off the main thread, so the test polls instead of pumping once.
        host.await(() -> !cache.isItemCached(url));
        assertFalse(file.exists());

        // Progress 0 is saved and 77 is set only afterwards, so reading 0 after LOAD_CACHE shows
        // that the loaded state replaced the in-memory one.
        cache.setItemProgress(url, 0);
        app.startService(cacheAction("SAVE_CACHE", null));
        host.pump();
        cache.setItemProgress(url, 77);
        AudioCacheService.registerCache("test_cache.dat", null);
        app.startService(cacheAction("LOAD_CACHE", null));
        host.pump();
        assertEquals(0, cache.getItem(url).progress);
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(url).state);
        assertEquals(list("DOWNLOADED", "SAVED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"), actions(got));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setActiveFile("other.dat", false);
        host.pump();
        String url = Host.url(server, "/tone.wav");
        // The download is queued while other.dat is active and the switch to main.dat comes before
        // it runs. Its result still goes to other.dat, and main.dat never gains the item.
        cache.onStartCommand(cacheAction("DOWNLOAD", url), 0, 1);
        cache.setActiveFile("main.dat", false);
        host.pump();
        assertTrue(AudioCacheLoader.read(app, "other.dat").isCached(url));
        assertFalse(cache.hasItem(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theScreenOpensTheSharedCacheMergesItsOldFileOnceAndMarksThePlayingRow() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://example.invalid/old.wav", CacheItem.CacheItemState.READY);
        AudioCacheSaver.write(app, "Audio466449_cache.dat", old);
        // Opening the screen switches the cache to the shared audio_cache.dat, merges the old
        // file's items and deletes that file.
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFileName);
        host.await(() -> !app.getFileStreamPath("Audio466449_cache.dat").exists());
        assertTrue(cache.hasItem("http://example.invalid/old.wav"));
        // Marking the old file not found is what keeps a later launch from merging it again.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio466449_cache.dat"));

        controller.stop();
        controller.restart();
        host.await(() -> cache.getItem("chime.wav").state == CacheItem.CacheItemState.PLAYING);
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedAndMergesOnlyWhatItLacks() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted URI together with its deletion result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File a = new File(app.getFilesDir(), "a.wav");
        assertTrue(a.createNewFile());
        map.setPath("a", a.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.CacheItemState.READY);
        // Touching a makes b the least recently used, so adding c evicts b, which has no file, and
        // nothing is reported. Adding d then evicts a, whose file is deleted and reported as "a
        // true".
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheItemState.QUEUED);
        assertFalse(map.hasItem("b"));
        assertTrue(deleted.isEmpty());
        map.setStatus("d", CacheItem.CacheItemState.QUEUED);
        assertEquals(list("a true"), deleted);
        assertFalse(a.exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("d", CacheItem.CacheItemState.DOWNLOADED);
        other.setStatus("e", CacheItem.CacheItemState.READY);
        // Merging keeps map's QUEUED state for d over other's DOWNLOADED and adds only e, which
        // map lacks.
        map.merge(other);
        assertEquals(CacheItem.CacheItemState.QUEUED, map.getItemState("d"));
        assertTrue(map.hasItem("e"));

        map.setPath("http://h/x/tone.wav", map.createPath("http://h/x/tone.wav"));
        // A second URL ending in tone.wav gets tone-1.wav because the first path is already taken.
        assertEquals(new File(map.getDirectory(), "tone-1.wav").getPath(), map.createPath("http://h/y/tone.wav"));
    }

    @Test
    public void httpDownloaderStopsWhenTheListenerSaysSoAndLeavesNoFile() throws Exception {
        File file = new File(app.getFilesDir(), "stopped.wav");
        // With the latch open, the slow page would send all 6000 bytes unless the client stops
        // reading.
        release.countDown();
        HttpDownloader.download(Host.url(server, "/slow.wav"), file, "audio/*", null, new HttpDownloader.ProgressListener() {
            @Override
            public int getBufferSize() {
                return 500;
            }

            @Override
            public boolean onProgress(long currentBytes) {
                // Returning true asks the downloader to stop once at least 500 bytes have arrived.
                return currentBytes >= 500;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                // The announced total is the page's declared length of 6000 bytes.
                assertEquals(6000, totalBytes);
            }
        });
        // A download stopped by its listener leaves no file behind.
        assertFalse(file.exists());
    }
}
