/*
 * Owns one MediaPlayer at a time for the playlist that the bound activity hands over through
 * setPlaylist. Control intents reach onStartCommand, which picks a track. playTrack builds a fresh
 * player, broadcasts the track change and title, then prepares it asynchronously; onPrepared takes
 * audio focus and starts the track. onCompletion asks the playlist for the next automatic track
 * and either plays it or stops. setState is the one place the state changes: it copies the state
 * into the playlist and broadcasts it for AudioServiceReceiver.
 */
package com.cytatix.ringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, bound by the activity and started with its control intents.
 * Asset tracks play from assets/&lt;folder&gt;/&lt;uri&gt;, other tracks as streams. Every change is
 * broadcast under com.cytatix.ringtones.broadcast.
 */
public class AudioService extends Service implements AudioFocusListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String ACTION = "com.cytatix.ringtones.audio.action.";
    private static final String BROADCAST = "com.cytatix.ringtones.broadcast.";
    private static final String EXTRA = "com.cytatix.ringtones.extra.";

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Whether the current track was reached by playback itself, as the activity last set it.
     */
    private boolean automatic;
    /**
     * How many times the current track has played, as the activity last set it.
     */
    private int count;
    /**
     * Where the user prefers tracks to be played from, as the activity reads it from the settings.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private AudioFocusHelper focusHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches below, because equals on a string
        // never accepts null.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Example: PLAY for index 3 while paused on track 3 resumes. While paused on track 2,
            // it plays track 3. A missing index (-1), or one outside the playlist, plays track 0,
            // and with no playlist playTrack stops.
            if ((state == PlayerState.Paused) && (playlist != null) && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                playTrack(((playlist != null) && playlist.isValidIndex(index)) ? index : 0);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && (playlist != null)) {
            // These are ignored without a playlist. The index the playlist returns is checked
            // again in playTrack.
            playTrack(playlist.previous());
        } else if (getNextAction().equals(action) && (playlist != null)) {
            playTrack(playlist.next(PlaylistTrigger.MANUAL));
        }
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    private void playTrack(int index) {
        // An invalid index, including -1 from the playlist, stops playback and broadcasts Stopped.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // Only one player may exist, so the previous one is released before a new one is made.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Set before the data source, so isStreaming reflects the chosen track even when
            // opening it fails.
            streaming = !currentItem.isAsset();
            if (streaming) {
                player.setDataSource(currentItem.getUri());
            } else {
                AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.getFolder()));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has taken it.
                afd.close();
            }
            // Preparing and the title are broadcast before prepareAsync, so the controls show the
            // new track while it loads. Duration and position stay at -1 until Playing.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or an unreadable source ends here: fail stops playback and
            // broadcasts the exception text.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Focus is requested only once the track is ready, so a stream that is still buffering
        // does not take focus from other apps.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist.next(PlaylistTrigger.AUTOMATIC);
        // -1 ends playback. Any other index is passed on, and playTrack stops if it is not valid.
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play the track (error " + what + ", " + extra + ").");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // stop runs first. The Stopped broadcast, which clears a shown title, is therefore sent
        // before the ERROR broadcast that puts the message in its place.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // Only a playing track pauses. During Preparing or Stopped nothing happens, and that
        // includes a loss of focus at those times.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only from Paused, which pause sets while a player exists.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        // The state is broadcast even when it is unchanged, which refresh relies on.
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            // Restores full volume after ducking.
            player.setVolume(1.0f, 1.0f);
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // With canDuck the track keeps playing at a fifth of full volume. Otherwise it pauses, and
        // it stays paused after focus returns, because onFocusGained only restores the volume.
        if (canDuck) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else {
            pause();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Nothing is broadcast here; notifyPlaylistChanged and refresh bring the new playlist and
        // the listeners up to date.
        this.playlist = playlist;
    }

    /**
     * Carries the player state into a playlist that was just handed over.
     */
    public void notifyPlaylistChanged() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    /**
     * Broadcasts the current state and text again, so that new listeners catch up.
     */
    public void refresh() {
        setState(state);
        broadcastNowPlayingText();
    }

    public void updateSettings(PlaybackSource source) {
        playbackSource = source;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /**
     * The current track's title, or its uri when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.getTitle().length() > 0) ? currentItem.getTitle() : currentItem.getUri();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        // Only Playing and Paused mean a prepared player. In Preparing and Stopped, duration and
        // position return -1 instead of querying a MediaPlayer that is not ready.
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The requested position is broadcast, not the position MediaPlayer settles on.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public RepeatMode getRepeatMode() {
        // These defaults apply while no playlist has been handed over.
        return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaybackOrder getPlaybackOrder() {
        return (playlist != null) ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
    }
}
