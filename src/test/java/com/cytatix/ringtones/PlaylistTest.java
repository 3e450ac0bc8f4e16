/*
 * Covers how a start gets its playlist: the first start expands the built-in arrays and saves them
 * to a file, a later start loads that file, and a stale, future or unreadable file falls back to
 * expanding. The manager is also started directly with its actions to check the status broadcasts
 * for errors and cancelling. Results are read from the list adapter, the window's progress bar and
 * the last broadcast of each kind, so broadcasts are cleared before each part whose results are
 * checked.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The rows, in order, that expanding the arrays gives.
     */
    static final List<String> TITLES = Arrays.asList("Morning Chime", "Double Beep", "Soft Bell", "Alarm Pulse");
    static final String MANAGER = "com.cytatix.ringtones.Audio35518.PlaylistManager.action.";
    static final String EXTRA = "com.cytatix.ringtones.PlaylistManager.extra.";

    private final Host host = new Host();

    static List<String> rows(Audio35518 activity) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = activity.getListAdapter();
        // Gives an empty list while the activity has no adapter.
        for (int i = 0; (adapter != null) && (i < adapter.getCount()); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Whether the action bar shows the refresh progress: a plain ProgressBar in the window.
     */
    static boolean showsProgress(View view) {
        // Matches only the exact ProgressBar class, not subclasses, and counts it only if it and
        // its parents are shown.
        if (view.getClass() == ProgressBar.class) {
            return view.isShown();
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            if (showsProgress(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartExpandsTheArraysAndALaterStartLoadsTheSavedFile() {
        // Built without Host.launch so the loading can be stepped and the progress seen while it
        // runs.
        ActivityController<Audio35518> first = Robolectric.buildActivity(Audio35518.class).setup();
        while (!showsProgress(first.get().getWindow().getDecorView())) {
            // step must still report work each time, so the loop cannot spin once everything is
            // idle without the progress having shown.
            assertTrue("no refresh progress while expanding", host.step());
        }
        host.run();
        assertFalse(showsProgress(first.get().getWindow().getDecorView()));
        assertEquals(TITLES, rows(first.get()));
        assertEquals("NOT_FOUND", host.broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(host.app.getFileStreamPath("Audio35518_playlist.json").exists());

        first.pause().stop().destroy();
        host.run();
        // Cleared so the broadcasts checked below come only from the second launch.
        shadowOf(host.app).clearBroadcastIntents();
        Audio35518 second = host.launch().get();
        assertEquals(TITLES, rows(second));
        assertEquals(TITLES.size(), ((Playlist) host.broadcast("PLAYLIST_LOADED")
                .getParcelableExtra(EXTRA + "PLAYLIST")).size());
        assertNull(host.broadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void staleFutureAndBrokenFilesAreNotLoadedAndTheStartExpands() throws Exception {
        // 25 hours old and one hour in the future; with a 24 hour max age both are STALE.
        for (long age : new long[] { 25L * 3600 * 1000, -3600 * 1000 }) {
            host.writePlaylist(age, new AudioItem("a.wav", "Old", "", TrackType.ASSET));
            load();
            assertEquals("STALE", host.broadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
        try (OutputStream out = host.app.openFileOutput("Audio35518_playlist.json", 0)) {
            // Truncated JSON, which cannot be read, so the launch falls back to expanding.
            out.write("{\"timestamp\": 1, \"items\"".getBytes("UTF-8"));
        }
        shadowOf(host.app).clearBroadcastIntents();
        Audio35518 activity = host.launch().get();
        assertTrue(host.broadcast("PLAYLIST_NOT_LOADED") != null);
        assertEquals(TITLES, rows(activity));
    }

    private void load() {
        shadowOf(host.app).clearBroadcastIntents();
        host.start(Audio35518_PlaylistManager.class, new Intent(MANAGER + "LOAD")
                .putExtra(EXTRA + "FILENAME", "Audio35518_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    @Test
    public void managerReportsErrorsAndCancellation() throws Exception {
        // EXPAND without extras fails, and the failure is stored where readStatus finds it.
        host.start(Audio35518_PlaylistManager.class, new Intent(MANAGER + "EXPAND"));
        assertEquals("ERROR_EXPANDING", host.broadcast("broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio35518_PlaylistManager.readStatus(host.app));

        host.writePlaylist(0, new AudioItem("a.wav", "Fresh", "", TrackType.ASSET));
        // A CANCEL sent before the load still makes this fresh file's load end as
        // CANCELLED_LOADING, with no playlist loaded.
        host.start(Audio35518_PlaylistManager.class, new Intent(MANAGER + "CANCEL"));
        load();
        assertEquals("CANCELLED_LOADING", host.broadcast("broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.broadcast("PLAYLIST_LOADED"));
    }
}
