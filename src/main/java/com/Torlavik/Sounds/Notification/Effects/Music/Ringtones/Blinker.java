package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every delay milliseconds on the main thread while running is set.
 */
class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final int delay = 500;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    void reset() {
        running = false;
        handler.removeCallbacks(task);
    }
}
