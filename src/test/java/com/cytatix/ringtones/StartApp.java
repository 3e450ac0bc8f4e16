/*
 * Launches the app in a Host, prints a text account of the action bar, rows and player controls,
 * and draws the laid-out window into a PNG. The text is read from the same views and modes the
 * tests check, so it shows the app's state right after launch with the services idle.
 */
package com.cytatix.ringtones;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: launches Audio35518 through its lifecycle with the
 * services run as Android runs them, prints what the screen shows and writes the window to
 * target/Audio35518.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio35518 activity = host.launch().get();

        StringBuilder screen = new StringBuilder("\n=== Audio35518 ===\n");
        ActionBar bar = activity.getSupportActionBar();
        // 0-based, so it is printed plus one.
        int entry = bar.getSelectedNavigationIndex();
        screen.append("Action bar: title '").append(bar.getTitle()).append("' (")
                .append((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? "shown" : "hidden")
                .append("), navigation list entry ").append(entry + 1).append(" of ")
                .append(bar.getNavigationItemCount()).append(" '")
                .append(ActionBarHelper.getActivityTitle(activity, entry)).append("'\n");
        ListAdapter rows = activity.getListAdapter();
        // Counts 0 rows when no adapter is set.
        screen.append("Ringtones (").append((rows != null) ? rows.getCount() : 0).append("):\n");
        for (int i = 0; (rows != null) && (i < rows.getCount()); i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            screen.append(String.format("  %d. %s - %s%n", i + 1, item.getTitle(), item.getDescription()));
        }
        screen.append("Controls: ")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[Play]" : "[Pause]")
                .append(" [Prev] [Next], time ").append(text(activity, R.id.time_current))
                .append(" / ").append(text(activity, R.id.time_total))
                .append(", title '").append(text(activity, R.id.track_title)).append("'")
                .append(", shuffle ").append(activity.getPlaylistMode())
                .append(", repeat ").append(activity.getRepeatMode()).append('\n');
        System.out.println(screen);

        View window = activity.getWindow().getDecorView();
        // Sized to the decor view after layout; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode drawing produces real pixels.
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (OutputStream out = new FileOutputStream("target/Audio35518.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/Audio35518.png");
    }

    private static CharSequence text(Audio35518 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
