/*
 * Robolectric tests of AudioCacheService against a local HttpServer that serves fixed bodies, an
 * HTML page and a stalled stream. Each test sends service intents through Host, with actions under
 * ACTION and extras under EXTRA. It then checks the cache's states and pins, the files on disk,
 * and the order of the recorded broadcasts. The activity is launched first so that the cache has
 * loaded its default file before any request is sent.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String ACTION = "com.cytatix.ringtones.AudioCache.action.";
    private static final String EXTRA = "com.cytatix.ringtones.extra.";
    private static final byte[] ONE = "first track bytes".getBytes();
    /**
     * 100000 zero bytes, a body far larger than ONE, so file contents show which URL a file came
     * from.
     */
    private static final byte[] TWO = new byte[100000];

    private final Host host = new Host();
    /**
     * Holds the slow handler between its two writes until the test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Audio35518 activity;
    private AudioCacheService cache;
    private HttpServer server;
    private String address;

    @Before
    public void serveAndLaunch() throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface; address is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/one.mp3", "audio/mpeg", ONE);
        serve("/two.mp3", "audio/mpeg", TWO);
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client receives ONE at once while
            // the handler blocks before TWO.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(ONE);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(TWO);
            exchange.close();
        });
        server.start();
        address = "http://localhost:" + server.getAddress().getPort();
        activity = host.launch().get();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        // Counting down first lets a blocked slow handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The exact length is sent, so each of these responses ends once the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private void start(String action, String file) {
        // The same string serves as both source URI and file name; SAVE_CACHE and LOAD_CACHE read
        // it as a file name.
        host.start(AudioCacheService.class, new Intent(ACTION + action)
                .putExtra(EXTRA + "FROM_URI", file).putExtra(EXTRA + "FILENAME", file));
    }

    /**
     * Returns the position of the first recorded broadcast whose action ends with the suffix and
     * whose FROM_URI equals url, or -1; positions are compared to check order.
     */
    private int indexOf(String action, String url) {
        java.util.List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = 0; i < sent.size(); i++) {
            if (sent.get(i).getAction().endsWith(action) && url.equals(sent.get(i).getStringExtra(EXTRA + "FROM_URI"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void downloadsAreCachedPinnedDeletedSavedAndLoaded() throws Exception {
        // Launching alone makes the cache load its default file, named after the activity.
        assertEquals("Audio35518_cache.dat", host.broadcast("AudioCache.broadcast.LOADED")
                .getStringExtra(EXTRA + "FILENAME"));
        String one = address + "/one.mp3";
        String two = address + "/two.mp3";
        start("DOWNLOAD", one);
        start("DOWNLOAD", two);
        for (String url : new String[] { one, two }) {
            assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING", url) >= 0);
            // DOWNLOADING must come strictly before DOWNLOADED for each URL.
            assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING", url) < indexOf("AudioCache.broadcast.DOWNLOADED", url));
            assertTrue(cache.getItem(url).isPinned());
            assertEquals(CacheState.DOWNLOADED, cache.getState(url));
            assertTrue(activity.isCachedFile(url));
        }
        assertArrayEquals(ONE, Files.readAllBytes(new File(cache.getLocalPath(one)).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(cache.getLocalPath(two)).toPath()));

        // DELETE removes the file, unpins the item and returns it to READY, while the entry stays
        // in the cache.
        start("DELETE", one);
        assertFalse(new File(cache.getLocalPath(one)).exists());
        assertTrue(indexOf("AudioCache.broadcast.DELETED", one) >= 0);
        assertFalse(cache.getItem(one).isPinned());
        assertEquals(CacheState.READY, cache.getState(one));

        start("SAVE_CACHE", "saved.dat");
        assertNotNull(host.broadcast("AudioCache.broadcast.SAVED"));
        // Unpinning after the save shows that LOAD_CACHE restores the pin from the saved file.
        cache.setPinned(two, false);
        start("LOAD_CACHE", "saved.dat");
        assertTrue(cache.getItem(two).isPinned());
        assertEquals(CacheState.READY, cache.getState(one));
        // getUrl maps a local path back to the URL it came from.
        assertEquals(two, cache.getUrl(cache.getLocalPath(two)));
    }

    @Test
    public void anHtmlAnswerIsRefusedAndAHeldFileIsFetchedAgainOnlyWhenForced() throws Exception {
        String page = address + "/page.mp3";
        // A text/html answer ends in ERROR; the message names the content type and no file is
        // kept.
        start("DOWNLOAD", page);
        assertEquals(CacheState.ERROR, cache.getState(page));
        assertTrue(host.broadcast("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(cache.getLocalPath(page)).exists());

        String one = address + "/one.mp3";
        start("DOWNLOAD", one);
        // Clearing first means only the second request's broadcasts are searched.
        shadowOf(host.app).clearBroadcastIntents();
        start("DOWNLOAD", one);
        assertTrue(indexOf("ALREADY_IN_CACHE", one) >= 0);
        // A file already held is reported as such and not fetched again.
        assertEquals(-1, indexOf("FileDownloader.broadcast.DOWNLOADING", one));

        // Replacing the file with TWO lets the forced download prove it refetched ONE.
        Files.write(new File(cache.getLocalPath(one)).toPath(), TWO);
        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", one).putExtra(EXTRA + "OVERWRITE", true));
        assertArrayEquals(ONE, Files.readAllBytes(new File(cache.getLocalPath(one)).toPath()));
    }

    @Test
    public void eachUrlHasItsOwnFileWithoutAPathOrWithTheSameName() throws Exception {
        // The bare address has an empty path, and the two tone.wav URLs share a file name; each
        // must still get its own file.
        serve("/", "audio/mpeg", TWO);
        serve("/a/tone.wav", "audio/wav", ONE);
        serve("/b/tone.wav", "audio/wav", TWO);
        String a = address + "/a/tone.wav";
        String b = address + "/b/tone.wav";
        for (String url : new String[] { address, a, b }) {
            start("DOWNLOAD", url);
            assertTrue(indexOf("FileDownloader.broadcast.DOWNLOADING", url) >= 0);
        }
        assertArrayEquals(TWO, Files.readAllBytes(new File(cache.getLocalPath(address)).toPath()));
        assertArrayEquals(ONE, Files.readAllBytes(new File(cache.getLocalPath(a)).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(cache.getLocalPath(b)).toPath()));
        // Deleting one of the same-named files leaves the other in place.
        start("DELETE", a);
        assertFalse(new File(cache.getLocalPath(a)).exists());
        assertTrue(new File(cache.getLocalPath(b)).exists());
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        String slow = address + "/slow.mp3";
        // requestDownload only queues the work; startServices then runs it.
        assertTrue(cache.requestDownload(slow, false, false));
        host.startServices();
        // The worker's broadcast is recorded before its delivery reaches the main thread.
        for (int wait = 0; cache.getState(slow) != CacheState.DOWNLOADING; wait++) {
            // Polls for up to 1000 × 10 ms, about 10 s, idling the main looper so that the
            // DOWNLOADING broadcast is delivered.
            assertTrue("the download did not start", wait < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cache.cancelDownload(slow);
        // Delivers the cancel while the handler is still blocked; releasing it afterwards lets the
        // download end, so the test can check that no partial file remains.
        host.startServices();
        release.countDown();
        host.run();
        assertEquals(CacheState.CANCELLED, cache.getState(slow));
        assertFalse(new File(cache.getLocalPath(slow)).exists());
    }

    @Test
    public void refreshUnpinsMissingFilesAndMarksThePlayingTrack() throws Exception {
        // Tapping row 0 plays morning_chime.wav, which the refresh then marks PLAYING.
        Host.tap(activity, 0);
        host.run();
        cache.setPinned("double_beep.wav", true);
        // A pinned item whose local path does not exist should lose its pin on refresh.
        cache.setLocalPath("double_beep.wav", new File(host.app.getFilesDir(), "gone.wav").getPath());
        activity.startCacheRefresh();
        host.run();
        assertFalse(cache.getItem("double_beep.wav").isPinned());
        assertEquals(CacheState.PLAYING, cache.getState("morning_chime.wav"));
    }

    @Test
    public void receiversActOnlyOnTheirFileAndKnownItems() throws Exception {
        String unknown = address + "/unknown.mp3";
        // A DOWNLOADED broadcast for a URL the cache does not hold must not add it.
        host.app.sendBroadcast(new Intent("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", unknown));
        // A LOADED broadcast for a file other than the current cache file must leave the cache
        // file name unchanged.
        host.app.sendBroadcast(new Intent("com.cytatix.ringtones.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", "other.dat")
                .putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
        host.run();
        assertFalse(cache.contains(unknown));
        assertEquals("Audio35518_cache.dat", cache.cacheFileName);

        cache.setPinned("soft_bell.wav", true);
        shadowOf(host.app).clearBroadcastIntents();
        // Switching files sends SAVED, and the new file name takes effect; other.dat lacks
        // soft_bell.wav.
        cache.queueCacheFile("other.dat");
        host.run();
        assertNotNull(host.broadcast("AudioCache.broadcast.SAVED"));
        assertEquals("other.dat", cache.cacheFileName);
        assertFalse(cache.contains("soft_bell.wav"));
        // Switching back reloads the default file, and the pin set before the switch is restored
        // without an ERROR broadcast.
        cache.queueCacheFile("Audio35518_cache.dat");
        host.run();
        assertTrue(cache.getItem("soft_bell.wav").isPinned());
        assertNull(host.broadcast("AudioCache.broadcast.ERROR"));
    }
}
