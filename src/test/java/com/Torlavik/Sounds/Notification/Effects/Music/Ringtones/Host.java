package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: the device's mounted storage and audio
 * decoder, the service manager (one instance per service class, started intents delivered,
 * bindings connected, IntentService work run) and the delivery of local broadcasts. It holds no
 * class, layout or resource of the app's own.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;

    public Host() throws IOException, ReflectiveOperationException {
        // A new process: Robolectric keeps static fields from test to test, so the broadcast
        // registry and the registered audio caches of earlier runs are dropped.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The decoder tells files apart by what a descriptor opens, not by the descriptor object.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                decodes(name);
            }
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The decoder knows a bundled WAV file and its length in milliseconds.
     */
    public void decodes(String asset) throws IOException {
        int byteRate;
        try (InputStream in = app.getAssets().open(asset)) {
            byte[] header = new byte[44];
            if (in.read(header) != 44) {
                throw new IOException("short WAV header: " + asset);
            }
            byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        }
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        int ms = (int) ((fd.getLength() - 44) * 1000 / byteRate);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
        fd.close();
    }

    /**
     * The one instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Connects bindService calls made with intent to the service the intent names, as the system
     * would. The intent is one used only to bind.
     */
    public void connects(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Launches a screen as the launcher would, with the services it binds (as the screen's
     * onStart binds them) ready to connect.
     */
    public <A extends Activity> ActivityController<A> launch(Class<A> cls, Intent intent) throws ClassNotFoundException {
        String prefix = app.getPackageName() + ".audio.action.";
        connects(new Intent(prefix + "START", null, app, AudioService.class));
        connects(new Intent(app, AudioCacheService.class));
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        pump();
        return controller;
    }

    /**
     * Delivers started intents and runs the work they cause until nothing more is pending.
     */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            idleAll();
            // A service that stopped itself is destroyed; the next intent for it creates a new one.
            services.values().removeIf(service -> {
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    return true;
                }
                return false;
            });
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records each bindService call among the started services too.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idleAll() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets time pass on the main thread, e.g. for a track to play to its end.
     */
    public void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /**
     * Pumps until the condition holds, for work on background threads; at most ten seconds.
     */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * An HTTP server on the loopback address only; the caller stops it.
     */
    public static HttpServer serve(Map<String, HttpHandler> handlers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
            server.createContext(entry.getKey(), entry.getValue());
        }
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Lays the window out at 480x800 and writes what it shows to a PNG file.
     */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
