/*
 * Gives all the activities the same action bar. configure hides the title, and handleOptionsItem
 * deals with about and home before an activity's own items. One navigation index picks both a
 * title from activity_titles and a class from activity_classes, so the two arrays must list the
 * same activities in the same order.
 */
package com.cytatix.ringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the items every activity of the app handles alike.
 */
final class ActionBarHelper {

    private ActionBarHelper() {
    }

    /**
     * The navigation list names the activity, so the bar shows no title.
     */
    static void configure(ActionBar actionBar, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * The entry of activity_titles at the index, as the navigation list shows it.
     */
    static String getActivityTitle(Context context, int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException, and so does the same
        // index in startActivity.
        return context.getResources().getStringArray(R.array.activity_titles)[index];
    }

    /**
     * Opens the activity named at the index of activity_classes.
     */
    static void startActivity(Context context, int index) {
        String name = context.getResources().getStringArray(R.array.activity_classes)[index];
        // The class name is the app's package name, a dot and the array entry, so each entry is a
        // class name relative to that package. FLAG_ACTIVITY_CLEAR_TOP closes the activities above
        // an instance that is already running, instead of stacking another copy.
        context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + name)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Handles the items of default_options_menu, and home, which goes to the first activity of
     * the navigation list.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Shows the activity's managed dialog with id 0.
            activity.showDialog(0);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            startActivity(activity, 0);
            return true;
        }
        // False lets the calling activity handle the item itself.
        return false;
    }
}
