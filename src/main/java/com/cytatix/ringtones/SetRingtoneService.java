/*
 * Handles one request at a time on the IntentService worker thread. It takes an AudioItem, a
 * ringtone type and an asset folder from the intent extras. It copies the item's bytes, from the
 * app's assets or from its URL, into a file in the shared folder for that type and registers the
 * file as an audio row in the media store. It then makes that row the system default for the type.
 * Whatever happens, exactly one broadcast is sent per intent: RINGTONE_SET, or ERROR with the
 * exception's text.
 */
package com.cytatix.ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to a file on external storage, registers it with the media store and makes it
 * the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra keys and the broadcast actions, which SetRingtoneReceiver matches in
     * full.
     */
    private static final String PACKAGE = "com.cytatix.ringtones.SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result starts out as success; the catch only changes its action and adds a message,
        // so the single sendBroadcast below covers both outcomes.
        Intent result = new Intent(PACKAGE + ".RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // When the extra is absent, item is null and item.isAsset() throws
            // NullPointerException, which the catch turns into an ERROR broadcast.
            AudioItem item = intent.getParcelableExtra(PACKAGE + ".AUDIO_ITEM");
            // Without the extra the type defaults to TYPE_RINGTONE.
            int type = intent.getIntExtra(PACKAGE + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than ringtone or notification, TYPE_ALARM or an unknown value, goes
            // to the alarms folder.
            String folder = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(intent.getStringExtra(PACKAGE + ".AUDIO_FOLDER")))
                    : new URL(item.getUri()).openStream();
            // The last path segment is both the display and file name, and its extension drives
            // the MIME guess: "sounds/soft_bell.wav" gives "soft_bell.wav".
            // guessContentTypeFromName returns null for an unknown extension.
            String name = Uri.parse(item.getUri()).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true; for an unknown type all three
            // are false while the file still goes to the alarms folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = null;
            OutputStream out;
            // On Android 10 and later the row is inserted first, and the returned URI is then
            // opened for writing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder, and the
                // app writes it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file goes into the app's own external files directory, and
                // its path is recorded in DATA so the later insert can point at it.
                File file = new File(getExternalFilesDir(folder), name);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
            }
            // The finally closes both streams even when the copy throws; out is closed before in.
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // uri is still null only on the pre-Android 10 branch, where the row is inserted once
            // the file is complete, under the content URI that matches the file's path.
            if (uri == null) {
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            // Runs only after the copy and the insert have succeeded; a failure here is also
            // reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // e.toString() gives the exception class name followed by its message, if any.
            result.setAction(PACKAGE + ".ERROR").putExtra(PACKAGE + ".ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(result);
    }
}
