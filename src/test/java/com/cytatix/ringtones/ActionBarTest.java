/*
 * Robolectric tests of the action bar of Audio35518, driven through a shared Host that launches
 * the activity, taps rows and runs pending work. They cover the list navigation and the share text
 * that both the share button and the row context menu send. They also cover the options menu items
 * and what survives recreating the activity. Share text is read in two ways: from the history
 * model behind the share provider, and from the ACTION_SEND intent the activity starts.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.ActionProviderWrapper;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    /**
     * One Host per test instance; JUnit creates a new instance per test, so no state carries over.
     */
    private final Host host = new Host();

    /**
     * The menu that the window built for the action bar, from the decor view.
     */
    private static Menu windowMenu(View view) {
        // Depth-first search of the view tree that returns the first ActionMenuView's menu, or
        // null when the tree holds none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        Menu menu = null;
        // The loop stops as soon as a child subtree yields a menu, and it only runs for
        // ViewGroups.
        for (int i = 0; (menu == null) && (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            menu = windowMenu(((ViewGroup) view).getChildAt(i));
        }
        return menu;
    }

    /**
     * The text of the intent that the share button of the action bar would send, from the share
     * history model that its provider hands the intent to (a class ActionBarSherlock keeps to its
     * package).
     */
    private String providerText(Audio35518 activity) throws Exception {
        MenuItem share = windowMenu(activity.getWindow().getDecorView()).findItem(R.id.share);
        assertTrue(((ActionProviderWrapper) share.getActionProvider()).unwrap()
                instanceof com.actionbarsherlock.widget.ShareActionProvider);
        // Reflection is needed because the model class is not public; setAccessible lets the test
        // call its methods.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        // get is static, hence the null receiver; the name picks the history model the share
        // provider uses.
        Object model = get.invoke(null, activity, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        return ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private String sentText(Audio35518 activity) {
        // Takes the next intent the activity started and fails unless it is an ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void navigationListShowsThisActivity() {
        Audio35518 activity = host.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        // List navigation holds a single entry, this activity, selected at index 0.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(1, bar.getNavigationItemCount());
        assertEquals("Ringtones", ActionBarHelper.getActivityTitle(activity, 0));

        // Choosing the entry already shown is handled (true) but starts no activity.
        assertTrue(new NavigationCallback(activity, 0, bar).onNavigationItemSelected(0, 0));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio35518 activity = host.launch().get();
        // Before any track is chosen, the text names the app.
        assertEquals("Listening to Ringtones", providerText(activity));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Ringtones", sentText(activity));
        // Tapping row 1 and letting the work finish makes Double Beep current; Next then moves on
        // to Soft Bell.
        Host.tap(activity, 1);
        host.run();
        assertEquals("Listening to Double Beep", providerText(activity));
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Listening to Soft Bell", providerText(activity));
        // Context item 4 on row 2 sends the ACTION_SEND directly, without going through the
        // provider.
        activity.onContextItemSelected(Host.contextItem(activity, 2, 4));
        assertEquals("Listening to Soft Bell", sentText(activity));
    }

    @Test
    public void shareTextNamesAlbumArtistYearOrTheUri() throws Exception {
        // Each row exercises one rule: title with "(album, year)", title with "(artist)", a live
        // stream with no title falling back to its URI, and a titled live stream giving "title
        // URI".
        host.writePlaylist(0,
                new AudioItem(new JSONObject().put("uri", "a.wav").put("title", "Tune").put("album", "LP").put("year", "1999")),
                new AudioItem(new JSONObject().put("uri", "b.wav").put("title", "Song").put("artist", "Band")),
                new AudioItem("http://radio.invalid/;", "", "", TrackType.LIVE_STREAM),
                new AudioItem("http://radio.invalid/;", "Radio", "", TrackType.LIVE_STREAM));
        Audio35518 activity = host.launch().get();
        String[] texts = { "Listening to Tune (LP, 1999)", "Listening to Song (Band)",
                "Listening to http://radio.invalid/;", "Listening to Radio http://radio.invalid/;" };
        for (int row = 0; row < texts.length; row++) {
            activity.onContextItemSelected(Host.contextItem(activity, row, 4));
            assertEquals(texts[row], sentText(activity));
        }
        // Setting the current index alone does not refresh the provider; the options menu has to
        // be rebuilt and the pending work run.
        activity.playlist.setCurrentIndex(0);
        activity.supportInvalidateOptionsMenu();
        host.run();
        assertEquals("Listening to Tune (LP, 1999)", providerText(activity));
    }

    @Test
    public void optionsMenuItemsWork() {
        Audio35518 activity = host.launch().get();
        // With nothing playing, the item only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track is available.", ShadowToast.getTextOfLatestToast());

        // A non-zero selection before refresh checks that the reloaded list still shows every
        // title.
        activity.getListView().setSelection(2);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Progress stays visible until host.run finishes the reload, which installs a new Playlist
        // instance.
        assertTrue(PlaylistTest.showsProgress(activity.getWindow().getDecorView()));
        Playlist before = activity.playlist;
        host.run();
        assertFalse(PlaylistTest.showsProgress(activity.getWindow().getDecorView()));
        assertTrue(activity.playlist != before);
        assertEquals(PlaylistTest.TITLES, PlaylistTest.rows(activity));

        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_text),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());

        // Home restarts this same activity with CLEAR_TOP instead of finishing it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio35518.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void statusTextAndListPositionSurviveRecreation() throws Exception {
        // Thirty rows give the list room to scroll to row 20.
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem("soft_bell.wav", "Bell " + i, "", TrackType.ASSET);
        }
        host.writePlaylist(0, items);
        ActivityController<Audio35518> controller = host.launch();
        Host.tap(controller.get(), 1);
        host.run();
        ListView list = controller.get().getListView();
        list.setSelection(20);
        host.run();
        assertEquals(20, list.getFirstVisiblePosition());
        controller.recreate();
        // The track title is back right after recreation, while the scroll position comes back
        // only once pending work has run.
        assertEquals("Bell 1", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        host.run();
        assertEquals(20, controller.get().getListView().getFirstVisiblePosition());
    }
}
