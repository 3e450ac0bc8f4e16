/*
 * Reports to a caller whether a background file delete succeeded.
 */
package com.cytatix.ringtones;

/**
 * Called when a FileDeleteTask has finished.
 */
public interface DeleteCallback {

    void onDeleteFinished(boolean success);
}
