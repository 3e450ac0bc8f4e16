/*
 * Checks the track info dialog for assets, live streams and remote streams, and how it survives
 * recreation and cancelling. Metadata is placed in Robolectric's retriever keyed by data source,
 * and status pages come from a local HTTP server that each test starts and stopServer closes. The
 * dialog's fields are looked up by resource name in the latest dialog, and a hidden field reads as
 * null. Tests that must catch loading midway hold the AsyncTasks back by swapping in an executor
 * that only collects them, then run them when wanted.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    /**
     * Set by serve and stopped after each test; a test that serves twice must stop the first
     * server itself.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the page at the path on this machine's loopback and returns the server's address.
     */
    private String serve(String path, int code, String page) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to the path gets the same status code and body.
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void showInfo(Audio35518 activity, int row) {
        // Group 6 is the track info item.
        activity.onContextItemSelected(Host.contextItem(activity, row, 6));
        host.run();
    }

    private static String field(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looked up by name from the dialog's own resources.
        int id = dialog.getContext().getResources().getIdentifier(name, "id", "com.cytatix.ringtones");
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void assetInfoShowsItsMetadataAndSurvivesRecreation() throws Exception {
        DataSource source;
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio35518/playlist_314410_286128_35518/soft_bell.wav")) {
            // Named the way Host's file descriptor transform names an asset's source, so the
            // metadata is found when the app opens soft_bell.wav.
            source = DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ActivityController<Audio35518> controller = host.launch();
        showInfo(controller.get(), 2);
        // The second pass checks the dialog Host.recreate showed again on the new activity; id 2
        // is the info dialog.
        for (int pass = 0; pass < 2; pass++) {
            assertSame(shadowOf(controller.get()).getDialogById(2), ShadowDialog.getLatestDialog());
            assertEquals("Soft Bell", field("title_text"));
            assertEquals("Bell Ringers", field("artist_text"));
            assertEquals("2024", field("year_text"));
            assertNull(field("album_text"));
            assertNull(field("shoutcast_text"));
            assertEquals("A low bell tone with a long fade.", field("description_text"));
            host.recreate(controller);
        }
    }

    @Test
    public void recreatingWhileAssetInfoLoadsEndsWithTheInfoDialog() {
        ActivityController<Audio35518> controller = host.launch();
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Collects the task instead of running it, so the progress dialog is up when the activity
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        controller.get().onContextItemSelected(Host.contextItem(controller.get(), 2, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Inline again so that work started on the new activity runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.recreate(controller);
        // The held task finishes after recreation, and its result must reach the new activity's
        // info dialog.
        tasks.forEach(Runnable::run);
        host.run();
        assertSame(shadowOf(controller.get()).getDialogById(2), ShadowDialog.getLatestDialog());
        assertEquals("Soft Bell", field("title_text"));
    }

    @Test
    public void liveStreamInfoShowsTheShoutcastStatus() throws Exception {
        String address = serve("/7.html", 200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Song, With Comma</body></html>");
        host.writePlaylist(0, new AudioItem(address + "/;stream.mp3", "Radio", "Live", TrackType.LIVE_STREAM));
        showInfo(host.launch().get(), 0);
        String lineSeparator = System.getProperty("line.separator");
        assertEquals("Radio" + lineSeparator + lineSeparator + "Song, With Comma", field("title_text"));
        assertEquals(String.join(lineSeparator, "Status: online", "Current Listeners: 12 (9 unique)",
                "Peak Listeners: 40", "Max Listeners: 100", "Bitrate: 128"), field("shoutcast_text"));
        assertNull(field("artist_text"));
    }

    @Test
    public void remoteStreamInfoShowsTheStreamsMetadata() throws Exception {
        // Port 9 is never reached: the retriever shadow answers by data source.
        String good = "http://localhost:9/good.mp3";
        String bad = "http://localhost:9/bad.mp3";
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        // The bad source's lookup throws, so its dialog shows only the title.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreachable"));
        host.writePlaylist(0, new AudioItem(good, "Good", "", TrackType.STREAM),
                new AudioItem(bad, "Bad", "", TrackType.STREAM));
        Audio35518 activity = host.launch().get();
        showInfo(activity, 0);
        assertEquals("Remote Album", field("album_text"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it makes it; Android prepares it each time.
        activity.removeDialog(2);
        showInfo(activity, 1);
        assertEquals("Bad", field("title_text"));
        assertNull(field("album_text"));
    }

    @Test
    public void cancellingDropsTheTaskAndNoItemShowsTheError() {
        Audio35518 activity = host.launch().get();
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Held back so the task can only finish after the progress dialog was cancelled.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity.onContextItemSelected(Host.contextItem(activity, 0, 6));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        // Running the cancelled task afterwards changes nothing: no task is kept, no info dialog
        // replaces the progress and no info is marked as showing.
        tasks.forEach(Runnable::run);
        host.run();
        assertNull(activity.trackInfoTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);

        // Showing the info dialog with no track chosen gives a toast, and the progress dialog
        // stays the latest.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void statusPagesThatCannotBeReadGiveTheEmptyStatus() throws Exception {
        // Seven fields with an empty last one give an empty song title.
        assertEquals(3, ShoutcastStatus.parse("3,0,5,50,2,64,").getCurrentListeners());
        assertEquals("", ShoutcastStatus.parse("3,0,5,50,2,64,").getSongTitle());
        // A page that is not the status line, or has a non-number where a count goes, gives the
        // shared empty status.
        for (String page : new String[] { "<html>Not found</html>", "1,2,three,4,5,6,x" }) {
            assertSame(ShoutcastStatus.empty(), load(serve("/7.html", 200, page)));
            stopServer();
        }
        // A 404 gives the empty status even though the body parses.
        assertSame(ShoutcastStatus.empty(), load(serve("/7.html", 404, "1,1,1,1,1,1,x")));
    }

    private ShoutcastStatus load(String address) {
        // A one-cell array so the callback can store its result.
        ShoutcastStatus[] received = new ShoutcastStatus[1];
        // The executor set by Host runs the task at once; run then delivers the result posted to
        // the main thread.
        new RemoteTrackInfoLoader(status -> received[0] = status).execute(address + "/;");
        host.run();
        return received[0];
    }
}
