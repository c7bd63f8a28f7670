/*
 * Gives the screen tests a shared driver that acts as a user would. It launches the sounds screen
 * through a Host, writes the saved playlist file the screen loads, reads views and rows, picks
 * context and options menu entries, clicks views, and records local broadcasts. contextMenu,
 * select and click end with host.pump, so the work they queue runs before the test asserts. pick
 * leaves that work queued, while optionsMenu pumps first. Subclasses share host, controller and
 * screen, and each launch replaces the last two.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests do on the sounds screen, as a user would: launch it, read it, pick menu entries.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenHelper {
    /**
     * The package name with a trailing dot; action and extra names are built by appending to it.
     */
    static final String PREFIX = "com.Torlavik.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Created on the first launch unless a test sets it earlier, then kept for later launches in
     * the same test.
     */
    Host host;
    ActivityController<Audio466449> controller;
    Audio466449 screen;

    void launch() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    void launch(Intent intent) throws Exception {
        if (host == null) {
            host = new Host();
        }
        // A second launch replaces controller and screen, so references to the earlier screen go
        // stale.
        controller = host.launch(Audio466449.class, intent);
        screen = controller.get();
    }

    /**
     * The screen's saved playlist file, as the manager writes it.
     */
    static void savePlaylist(Context context, AudioItem... items) throws Exception {
        // Written as Audio466449_playlist.json with the owner set to the screen's class name, the
        // same file name the manager tests load.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio466449/playlist_0", null);
        expander.ownerName = Audio466449.class.getName();
        for (AudioItem item : items) {
            // Each item becomes one track from four one-element arrays, with its source type
            // passed by enum name.
            expander.addTracks(new String[]{item.uri}, new String[]{item.title},
                    new String[]{item.description}, new String[]{item.sourceType.name()});
        }
        new Playlist.PlaylistStore(expander.build()).save(context, "Audio466449_playlist.json");
    }

    static AudioItem item(String uri, String title, String type) {
        // The description is the title plus " sound", for example "Beep sound".
        return new AudioItem(uri, title, title + " sound", type);
    }

    /**
     * Titles in adapter order, read from the adapter rather than from laid-out views.
     */
    List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItemAt(i).title);
        }
        return titles;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /**
     * Long-presses a row and picks the entry with that title from its context menu.
     */
    void contextMenu(int position, String entry) {
        pick(position, entry);
        host.pump();
    }

    /**
     * As contextMenu, leaving what the entry starts unrun.
     */
    void pick(int position, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu is built on the row's view as a long press would build it, so the row must be
        // laid out.
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries match by exact title, and the first match is chosen.
            if (entry.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Failing here names the entry that wasn't found, instead of a later null.
        throw new AssertionError("no entry " + entry);
    }

    /**
     * The options menu of the screen's action bar.
     */
    Menu optionsMenu() {
        // Pumps first so the action bar has built its menu before the view tree is searched.
        host.pump();
        return actionMenu(screen.getWindow().getDecorView()).getMenu();
    }

    /**
     * Depth-first search of the view tree. Returns the first ActionMenuView found, or null when
     * there is none.
     */
    private static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void select(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        // findItem returns null for an id that isn't in the menu, and that null goes straight to
        // onOptionsItemSelected.
        screen.onOptionsItemSelected(item);
        host.pump();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Records the local broadcasts with these actions.
     */
    static List<Intent> record(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds every category the intent carries, so listing
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The returned list fills as matching broadcasts arrive after this call, because the
        // receiver stays registered.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static List<String> list(String... values) {
        // Returns a fixed-size list, used here for equality checks against recorded values.
        return Arrays.asList(values);
    }
}
