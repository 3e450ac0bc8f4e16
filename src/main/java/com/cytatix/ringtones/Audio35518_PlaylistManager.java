/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. It can load a
 * saved playlist from an app-private file and reject it when it is too old, build a playlist's
 * tracks from four string-array resources, and write a playlist to a file. Load, expand and save
 * each end by broadcasting an intent. Every state change goes through setStatus, which keeps a
 * volatile field and a shared-preferences entry in step so the static helpers can read progress
 * from any component. A cancel intent is caught in onStartCommand on the main thread, where it
 * flags the serializer and builder the worker shares; the worker checks those flags once each step
 * returns.
 */
package com.cytatix.ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio35518_PlaylistManager extends IntentService {

    /**
     * Prefix for the actions, the broadcast actions and the preferences file name. The extras use
     * the separate EXTRA_PACKAGE prefix, so the two families of strings do not share a prefix.
     */
    private static final String PACKAGE = "com.cytatix.ringtones.Audio35518.PlaylistManager";

    private static final String EXTRA_PACKAGE = "com.cytatix.ringtones.PlaylistManager";

    private static final String PREFS_NAME = PACKAGE;

    /**
     * Key under which setStatus stores the PlaylistStatus name and readStatus reads it back.
     */
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Age limit used when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms,
     * which is one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    // Extra names for intents

    public static final String
            EXTRA_PLAYLIST =
            EXTRA_PACKAGE + ".extra.PLAYLIST";

    public static final String
            EXTRA_PLAYLIST_ID =
            EXTRA_PACKAGE + ".extra.PLAYLIST_ID";

    public static final String
            EXTRA_FILENAME =
            EXTRA_PACKAGE + ".extra.FILENAME";

    public static final String
            EXTRA_STATUS =
            EXTRA_PACKAGE + ".extra.STATUS";

    public static final String
            EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";

    public static final String
            EXTRA_FILES_RES_ID =
            EXTRA_PACKAGE + ".extra.FILES_RES_ID";

    public static final String
            EXTRA_TITLES_RES_ID =
            EXTRA_PACKAGE + ".extra.TITLES_RES_ID";

    public static final String
            EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";

    public static final String
            EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";

    public static final String
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    // Intent actions broadcast by this service

    public static final String
            BROADCAST_INTENT_ERROR =
            PACKAGE + ".broadcast.ERROR";

    public static final String
            BROADCAST_INTENT_EXPANDED =
            PACKAGE + ".broadcast.PLAYLIST_EXPANDED";

    public static final String
            BROADCAST_INTENT_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_LOADED";

    public static final String
            BROADCAST_INTENT_NOT_LOADED =
            PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String
            BROADCAST_INTENT_SAVED =
            PACKAGE + ".broadcast.PLAYLIST_SAVED";

    // Actions handled by this service

    private static final String
            ACTION_LOAD =
            PACKAGE + ".action.LOAD";

    private static final String
            ACTION_EXPAND =
            PACKAGE + ".action.EXPAND";

    private static final String
            ACTION_SAVE =
            PACKAGE + ".action.SAVE";

    private static final String
            ACTION_CANCEL =
            PACKAGE + ".action.CANCEL";

    /**
     * Last status set by this instance, which broadcastError and broadcastNotLoaded put in
     * EXTRA_STATUS. It is volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builder for the most recent expand. It stays set after that expand finishes, so a later load
     * on the same instance also checks whether it was cancelled.
     */
    private volatile PlaylistBuilder builder;

    /**
     * Serializer for the most recent load or save. A new one replaces it at the start of each, and
     * the main thread can flag it CANCELLED directly.
     */
    private volatile PlaylistSerializer serializer;

    /**
     * Set only by a cancel intent and never cleared in this class. Once it is true, every later
     * load or expand this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio35518_PlaylistManager() {
        super("Audio35518_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so an in-progress file write is not marked cancelled; any
        // other pending or running serializer is flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (serializer != null)
            && ((serializer.mStatus == SerializerState.PENDING)
                || (serializer.mStatus == SerializerState.RUNNING))) {
            serializer.mStatus = SerializerState.CANCELLED;
        }
        // The builder is cancelled whatever the status, as long as it has not finished.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here in arrival order on one worker thread, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so readers see it even when
                // the request is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result covers a missing file, stale data, read errors and
                    // cancellation alike. The checks below single out cancellation and otherwise
                    // report NOT_LOADED with the status loadPlaylist left.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Because && binds tighter than ||, this reads as cancelled, or the serializer
                    // exists and was cancelled, or the builder exists and was cancelled. The
                    // builder may be left over from an earlier expand.
                    if (cancelled || (serializer != null) && serializer.isCancelled()
                        || (builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read from the Parcelable extra. A missing one ends with
                // ERROR_EXPANDING and an error broadcast that has neither filename nor id.
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.getId();
                    // A missing resource id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // pass all four ids.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null one passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                      false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder is stored in the shared field before building, so a
                            // cancel from onStartCommand can reach it while addTracks or build
                            // runs.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Header fields are copied from the incoming playlist, and the
                                // four arrays are handed to addTracks together. A builder
                                // cancelled during this chain is picked up by the isCancelled
                                // check below.
                                expandedPlaylist =
                                        builder.setTitle(playlist.getTitle())
                                        .setCurrentIndex(playlist.getCurrentIndex())
                                        .setDescription(playlist.getDescription())
                                        .setShuffle(playlist.getShuffle())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand never
                    // broadcasts a playlist, even when the cancel came before the builder.
                    if (cancelled || (builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before the optional save, so listeners get
                        // the playlist even if the save then ends with ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set before the extras are read, and savePlaylist sets it again once
                // its inputs pass.
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist rejects a null playlist or a null or empty filename and reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel take
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    // The serializer is flagged here even during a save, unlike in onDestroy.
                    serializer.mStatus = SerializerState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The error broadcast always carries the current status name, so receivers can tell from
     * EXTRA_STATUS which step failed. Filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Sends nothing for a null playlist; otherwise the whole playlist travels as a Parcelable
     * extra together with its id.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_INTENT_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Same shape as the expanded broadcast, but keyed by the filename the playlist was loaded from
     * instead of its id.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_INTENT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Carries the status loadPlaylist left behind (NOT_FOUND, STALE or ERROR_LOADING), so
     * receivers know why no playlist came back.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Sent only after the file has been written, flushed and closed without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Replaces the shared serializer with a fresh one and reads the file through it. It returns a
     * Playlist only when the read was neither cancelled nor failed and the data is young enough. A
     * missing file, read error or stale data returns null after setting the status that explains
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null; // Playlist, if it exists and is not stale
        long playlistAge;
        boolean notFoundOrStale = true;

        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the playlist's age.
                long serializerTimeMillis = System.currentTimeMillis();
                serializer.load(this, filename);
                notFoundOrStale = serializer.isCancelled()
                                  || (serializer.mStatus == SerializerState.ERROR);
                if (serializer.mStatus == SerializerState.ERROR) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!notFoundOrStale) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // the clock reading, the age of 90,000,000 exceeds the limit and the result is
                    // STALE. A timestamp later than the clock reading gives a negative age, which
                    // is also STALE.
                    playlistAge = serializerTimeMillis - serializer.mTimestamp;
                    // A max age of zero or less turns the age check off, so any file that reads
                    // without error counts as fresh.
                    if (maxAgeMillis > 0) {
                        if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            notFoundOrStale = true;
                        }
                    }
                }
                if (!notFoundOrStale) {
                    loadedPlaylist = new Playlist(serializer, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * These static helpers read the status from shared preferences, so any component with a
     * context can poll progress without binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                (PlaylistStatus.LOADING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
                (PlaylistStatus.SAVING == status)
                || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise valueOf maps the name that
     * setStatus stored back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                                                               PlaylistStatus.UNKNOWN
                                                                       .name()));
        }
        return status;
    }

    /**
     * Requires a playlist and a non-empty filename; anything else falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            try {
                if (serializer != null) {
                    serializer.mStatus = SerializerState.RUNNING;
                    DataOutputStream stream = null;
                    try {
                        // openFileOutput in MODE_PRIVATE creates or replaces the file in the app's
                        // private storage. The buffer sits between that file and the
                        // DataOutputStream the serializer writes to.
                        stream =
                                new DataOutputStream(
                                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        serializer.write(stream);
                        serializer.mStatus = SerializerState.DONE;
                    } catch (IOException e) {
                        serializer.mStatus = SerializerState.ERROR;
                        // The serializer is marked ERROR and the exception is rethrown so the
                        // outer catch reaches the error path.
                        throw e;
                    } finally {
                        // flush runs before close, and close sits in an inner finally so the
                        // stream is closed even when flush throws. An IOException from either also
                        // lands in the outer catch, so a write that left the serializer DONE can
                        // still be reported as ERROR_SAVING.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                // Returning here skips the error reporting below, which only an exception or
                // rejected inputs reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so the broadcasts that follow read the new value. commit writes the
     * preference synchronously, so a readStatus call made after setStatus returns sees the same
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
