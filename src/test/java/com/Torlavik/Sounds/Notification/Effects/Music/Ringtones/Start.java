/*
 * Opens the Audio466449 screen with a main-launch intent under Robolectric and runs the host for
 * one play step. It then saves a screenshot and prints the title, each playlist row and the
 * now-playing line to standard output.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a user would open it, prints what the screen shows and
 * saves a screenshot to target/screenshot.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio466449 screen = host.launch(Audio466449.class, new Intent(Intent.ACTION_MAIN)).get();
        // host.play(300) runs before the capture, so the screenshot and the printed times reflect
        // the screen after that step rather than at launch.
        host.play(300);
        Host.screenshot(screen, "target/screenshot.png");
        System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The printed rows are numbered from 1, while getItemAt takes the zero-based index.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItemAt(i);
            System.out.println((i + 1) + ". " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        System.out.println("Screenshot: target/screenshot.png");
    }

    /**
     * String.valueOf prints a null text as "null" instead of throwing.
     */
    private static String text(Audio466449 screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
