/*
 * Drives the player through the activity's controls and the service's focus listener, and checks
 * the service's state, the shown controls and times. Each test builds a fresh Host, launches the
 * activity and takes the same AudioService instance the activity bound to. Every user action is
 * followed by host.run so the service's work and the activity's update are done before asserts.
 * Clock-driven behaviour, such as a track ending or the paused time blinking, is reached by
 * advancing the main looper with elapse.
 */
package com.cytatix.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Field order matters: the Host must exist before launch so the binders are registered when
     * the activity binds.
     */
    private final Host host = new Host();
    private final Audio35518 activity = host.launch().get();
    private final AudioService service = host.service(AudioService.class);

    private void tapRow(int position) {
        Host.tap(activity, position);
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void play(PlayerState state, String title) {
        assertEquals(state, service.getPlayerState());
        // A missing current item compares as a null title, so a stopped player checks as (Stopped,
        // null).
        assertEquals(title, (service.getCurrentItem() != null) ? service.getCurrentItem().getTitle() : null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void elapse(long millis) {
        // Advances the main looper's clock, firing any delayed messages, then lets services and
        // workers catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tapOnARowPlaysThatTrack() {
        tapRow(1);
        play(PlayerState.Playing, "Double Beep");
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Double Beep", text(R.id.track_title));
        assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 2000 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        // Play with no row chosen starts the first row.
        click(R.id.play);
        play(PlayerState.Playing, "Morning Chime");
        click(R.id.pause);
        play(PlayerState.Paused, "Morning Chime");
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        elapse(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        play(PlayerState.Playing, "Morning Chime");
        click(R.id.next);
        play(PlayerState.Playing, "Double Beep");
        click(R.id.prev);
        play(PlayerState.Playing, "Morning Chime");

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user-made progress change of 1500 seeks the service; 1500 ms shows as 0:01 since only
        // whole seconds are shown.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        play(PlayerState.Stopped, null);
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void withAnotherPlaylistPlayingPrevAndNextOnlyMoveThePointer() {
        // With a playlist of another id in the service, Next and Prev move only the activity's
        // index and start nothing.
        service.setPlaylist(new PlaylistBuilder("other", "").build());
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, activity.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, activity.playlist.getCurrentIndex());
        play(PlayerState.Stopped, null);
    }

    @Test
    public void aFinishedTrackMovesOnByRepeatMode() {
        tapRow(0);
        // Repeat is off at first: after 2000 ms row 0 ends and row 1 plays.
        elapse(Host.DURATION);
        play(PlayerState.Playing, "Double Beep");
        // One click sets repeat single, so the same track plays again; the next click sets repeat
        // all, so row 3, the last, wraps to row 0; a third click turns repeat off and row 3 ends
        // in Stopped.
        click(R.id.indicator_repeat_box);
        elapse(Host.DURATION);
        play(PlayerState.Playing, "Double Beep");
        click(R.id.indicator_repeat_box);
        tapRow(3);
        elapse(Host.DURATION);
        play(PlayerState.Playing, "Morning Chime");
        click(R.id.indicator_repeat_box);
        tapRow(3);
        elapse(Host.DURATION);
        play(PlayerState.Stopped, null);
    }

    private int icon(int id) {
        // The resource id the drawable was made from, so the shown icon can be compared with a
        // drawable id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean checked(int id) {
        // A fresh menu run through create and prepare shows the check states for the current
        // modes.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private String preference(String key) {
        return activity.getSharedPreferences("com.cytatix.ringtones.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void shuffleBoxAndSubmenuSetShuffle() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertNotNull(activity.playlist.getShuffle());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        assertTrue(checked(R.id.shuffle_mode_off));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(PlaybackOrder.SHUFFLE, activity.getPlaylistMode());
        // A new launch reads the mode back from preferences.
        assertEquals(PlaybackOrder.SHUFFLE, host.launch().get().playlist.getPlaybackOrder());
    }

    /**
     * Plays the first row, then checks that the service's order covers every row and that Next
     * follows it.
     */
    private void nextFollowsAShuffledOrder(Audio35518 shown) {
        Host.tap(shown, 0);
        host.run();
        // The shuffled order must be a permutation of the four rows.
        int[] order = service.getPlaylist().getShuffle();
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, IntStream.of(order).sorted().toArray());
        // Where row 0 sits in the order; e.g. for {2, 0, 3, 1} position is 1, so Next is expected
        // to give 3, 1, then 2.
        int position = IntStream.range(0, order.length).filter(i -> order[i] == 0).findFirst().getAsInt();
        for (int i = 1; i < order.length; i++) {
            shown.findViewById(R.id.next).performClick();
            host.run();
            assertEquals(order[(position + i) % order.length], service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void withShuffleOnARefreshAndAnExpandOnStartPlayAShuffledOrder() {
        click(R.id.indicator_shuffle_box);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        nextFollowsAShuffledOrder(activity);
        // Deleting the saved file makes the next launch expand the arrays again instead of
        // loading, so the expand path is checked with shuffle on.
        host.app.deleteFile("Audio35518_playlist.json");
        nextFollowsAShuffledOrder(host.launch().get());
    }

    @Test
    public void repeatBoxCyclesAndSubmenuSetsRepeat() {
        String[] toasts = { "Repeating current song.", "Repeating all songs.", "Repeat is off." };
        int[] icons = { R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off };
        int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        // Each click moves repeat on by one: single, all, then off.
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
            assertTrue(checked(items[i]));
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        assertEquals(RepeatMode.ALL_TRACKS, host.launch().get().playlist.getRepeatMode());
    }

    @Test
    public void playlistOrderFollowsShuffleAndRepeat() {
        Playlist playlist = activity.playlist;
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        // Worked trace: order {2, 0, 3, 1} with index 2 at order position 0; Next goes 0, 3, 1, an
        // automatic Next past the end gives -1, a manual one wraps to 2, and Previous from 2 wraps
        // back to 1.
        playlist.shuffle = new int[] { 2, 0, 3, 1 };
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(PlaylistTrigger.MANUAL));
        assertEquals(3, playlist.next(PlaylistTrigger.AUTOMATIC));
        assertEquals(1, playlist.next(PlaylistTrigger.AUTOMATIC));
        assertEquals(-1, playlist.next(PlaylistTrigger.AUTOMATIC));
        assertEquals(2, playlist.next(PlaylistTrigger.MANUAL));
        assertEquals(1, playlist.previous());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Repeat all lets an automatic Next wrap from 1 to 2; repeat single keeps an automatic
        // Next on 2, but a manual Next still moves on to 0.
        assertEquals(2, playlist.next(PlaylistTrigger.AUTOMATIC));
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertEquals(2, playlist.next(PlaylistTrigger.AUTOMATIC));
        assertEquals(0, playlist.next(PlaylistTrigger.MANUAL));
    }

    @Test
    public void focusLossPausesAndDuckingLowersTheVolume() {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects each player's shadow as it is made, so players.get(0) is the player for the
        // first track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        tapRow(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        play(PlayerState.Playing, "Morning Chime");
        // Ducking keeps playing at volume 0.2; regaining focus restores 1.0.
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, players.get(0).getLeftVolume(), 0.001f);
        // A lasting loss pauses, which reaches the activity only after run.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        play(PlayerState.Paused, "Morning Chime");
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // Same id as the activity's playlist, with one asset that does not exist.
        Playlist broken = new PlaylistBuilder(activity.playlist.getId(), "").build();
        broken.items.add(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET));
        service.setPlaylist(broken);
        host.start(AudioService.class, new android.content.Intent(service.getPlayAction()));
        play(PlayerState.Stopped, null);
        // The error broadcast's message names the file that failed to open.
        assertTrue(host.broadcast("broadcast.ERROR").getStringExtra("com.cytatix.ringtones.extra.ERROR_MESSAGE")
                .contains("missing.wav"));
    }
}
