/*
 * Checks the context menu's ringtone items, which copy a track out and make it the default
 * ringtone, notification or alarm sound. Each choice runs the item through the activity, then
 * host.run so SetRingtoneService finishes its copy. The tests compare the copied bytes with the
 * asset and the media store flags, check the refusal toasts shown when no copy can be made, and
 * start the service directly with a missing track to see its error.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String SERVICE = "com.cytatix.ringtones.SetRingtoneService.";
    /**
     * Indexed by group - 1: group 1 is the ringtone, 2 the notification sound, 3 the alarm.
     */
    private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

    private final Host host = new Host();

    private void choose(Audio35518 activity, int row, int group) {
        activity.onContextItemSelected(Host.contextItem(activity, row, group));
        host.run();
    }

    private byte[] asset(String name) throws Exception {
        // Reads the asset from the folder the playlist's tracks are in, as the reference for the
        // copy.
        try (InputStream in = host.app.getAssets().open("Audio35518/playlist_314410_286128_35518/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultOfItsType() throws Exception {
        Audio35518 activity = host.launch().get();
        String[] files = { "morning_chime.wav", "soft_bell.wav" };
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int row = 0; row < 2; row++) {
            for (int group = 1; group <= 3; group++) {
                // Rows 0 and 2, so row index 0 and 1 here pick files[0] and files[1].
                choose(activity, 2 * row, group);
                assertTrue(host.broadcast("RINGTONE_SET").hasCategory(Intent.CATEGORY_DEFAULT));
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[group - 1]);
                try (InputStream in = host.app.getContentResolver().openInputStream(uri);
                        Cursor cursor = host.app.getContentResolver().query(uri, columns, null, null, null)) {
                    assertArrayEquals(asset(files[row]), in.readAllBytes());
                    assertTrue(cursor.moveToFirst());
                    for (int i = 0; i < columns.length; i++) {
                        // Only the column of the chosen type is 1; e.g. group 2 expects
                        // IS_NOTIFICATION 1 and the other two 0.
                        assertEquals(columns[i], i == group - 1 ? 1 : 0, cursor.getInt(i));
                    }
                }
            }
        }
    }

    @Test
    public void refusalsAreToastsAndStartNothing() throws Exception {
        Audio35518 activity = host.launch().get();
        // Unmounted storage refuses before anything is started; mounted is set back so later
        // choices can copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, 2);
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(activity, 0, 1);
        assertEquals("Unable to set the ringtone: this device has no phone.", ShadowToast.getTextOfLatestToast());
        assertNull(host.broadcast("RINGTONE_SET"));
        // A device with no phone still lets the alarm sound be set.
        choose(activity, 0, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        // The item is taken before the playlist is emptied, so selecting it finds no track behind
        // its row.
        android.view.MenuItem item = Host.contextItem(activity, 1, 1);
        activity.playlist.items.clear();
        activity.onContextItemSelected(item);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());

        // A saved one-item playlist whose only row is a live stream, which cannot be copied.
        host.writePlaylist(0, new AudioItem("http://radio.invalid/;", "Radio", "", TrackType.LIVE_STREAM));
        choose(host.launch().get(), 0, 3);
        assertEquals("Unable to set the alarm sound: a live stream cannot be used.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedIsReportedAsAnError() {
        host.start(SetRingtoneService.class, new Intent()
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", TrackType.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio35518")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(host.broadcast("SetRingtoneService.ERROR").getStringExtra(SERVICE + "ERROR_MESSAGE")
                .contains("gone.wav"));
        // A failed copy leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
