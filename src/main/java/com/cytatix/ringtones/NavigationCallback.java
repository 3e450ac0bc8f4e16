/*
 * Handles picks in the action bar's navigation list: another entry starts its activity, and the
 * list is then reset to this activity's own entry.
 */
package com.cytatix.ringtones;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar's navigation list: choosing another entry opens that activity and leaves this
 * one's entry selected.
 */
final class NavigationCallback implements ActionBar.OnNavigationListener {

    private final Context context;
    private final int activeIndex;
    private final ActionBar actionBar;

    NavigationCallback(Context context, int activeIndex, ActionBar actionBar) {
        this.context = context;
        this.activeIndex = activeIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Picking the entry already active does nothing.
        if (itemPosition != activeIndex) {
            ActionBarHelper.startActivity(context, itemPosition);
            // Resetting the selection keeps this activity's entry shown while the other activity
            // starts.
            actionBar.setSelectedNavigationItem(activeIndex);
        }
        // True reports the navigation event as handled.
        return true;
    }
}
