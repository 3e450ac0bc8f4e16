/*
 * Builds the about dialog, with the app name as its title, the about text as its message and an OK
 * button.
 */
package com.cytatix.ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Makes the app's shared dialogs: dialog 0 tells what the app is.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog createDialog(Activity activity) {
        // A null listener on the positive button makes the button only close the dialog.
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(R.string.about_text).setPositiveButton(R.string.ok, null).create();
    }
}
