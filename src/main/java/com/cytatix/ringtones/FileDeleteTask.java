/*
 * Deletes the file at a given path on a background thread, then hands the result of File.delete to
 * a DeleteCallback on the UI thread.
 */
package com.cytatix.ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then tells the callback whether it is gone.
 */
final class FileDeleteTask extends AsyncTask {

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] must be the path string; false comes back when nothing was deleted.
        return new File((String) params[0]).delete();
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onDeleteFinished((Boolean) result);
    }
}
