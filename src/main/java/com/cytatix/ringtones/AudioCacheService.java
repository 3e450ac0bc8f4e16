/*
 * Keeps an in-memory audio cache for the app, answers the AudioCache calls by passing them to that
 * map, and drives three helper services through intents: AudioCacheLoader, AudioCacheSaver and
 * FileDownloader. Each helper answers with broadcasts that one of the nested receivers handles;
 * the receivers update the shared fields and the map, then re-send the result as AudioCache
 * broadcasts for the rest of the app. Loads and saves are tracked by file name, and switching to
 * another cache file saves the current one first, with the load deferred in pendingFileName until
 * the saver replies. onCreate registers the receivers, and onDestroy unregisters them, saves the
 * cache and drops it.
 */
package com.cytatix.ringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs as a started service (actions in onStartCommand) and as a bound one (onBind); both paths
 * share the same cache and tracking fields.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * True from the moment a save intent is sent until the saver replies SAVED, CANCELLED or ERROR
     * for savingFileName, or the service is destroyed.
     */
    boolean saving;
    /**
     * Name of the file being saved, or empty; saveCache ignores a second request for this name,
     * and saver replies for any other name are dropped.
     */
    String savingFileName;
    /**
     * True from the moment a load intent is sent until the loader replies for loadingFileName, or
     * the service is destroyed.
     */
    boolean loading;
    /**
     * Name of the file being loaded, or empty; loadCache skips a request for this name, so a
     * repeated load of the same file sends one intent.
     */
    String loadingFileName;
    /**
     * File the current map came from; set only when a load succeeds. While empty, queueCacheFile
     * loads straight away and onDestroy's save does nothing.
     */
    String cacheFileName = "";
    /**
     * File to load once the save in progress finishes; the saver receiver loads it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    String pendingFileName = "";
    /**
     * Starts as an empty map, is replaced wholesale by each loaded map and is set to null in
     * onDestroy, which is why every delegate checks for null.
     */
    AudioCache cache = new AudioCacheMap();

    //Message handler
    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null exactly while it is registered; onCreate and onDestroy use that to
     * register and unregister it once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Holds a single listener; a later addStateListener call replaces it rather than adding a
     * second.
     */
    CacheStateListener listener;

    /**
     * Like the other setters below, this is silently ignored once onDestroy has cleared the cache.
     */
    @Override
    public final void setCount(String fromUri, int count){
        if (cache != null) {
            cache.setCount(fromUri, count);
        }
    }

    @Override
    public final void setItemState(String fromUri, int completeReason, CacheState state) {
        if (cache != null) {
            cache.setItemState(fromUri, completeReason, state);
        }
    }

    @Override
    public final void setState(String fromUri, CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setLocalPath(String fromUri, String localPath) {
        if (cache != null) {
            cache.setLocalPath(fromUri, localPath);
        }
    }

    @Override
    public final void setPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(fromUri, pinned);
        }
    }

    @Override
    public final boolean isLoading(String fromUri) {
        // Reports false when no cache is held, e.g. after onDestroy.
        return (cache != null)?cache.isLoading(fromUri):false;
    }

    @Override
    public final CacheState getState(String fromUri) {
        // With no cache, every item reads as NONE.
        return (cache != null)?cache.getState(fromUri):CacheState.NONE;
    }

    @Override
    public final String getLocalPath(String fromUri) {
        return (cache != null)?cache.getLocalPath(fromUri):"";
    }

    @Override
    public final String getUrl(String localPath){
        return (cache != null)?cache.getUrl(localPath):"";
    }

    @Override
    public final String getTitle(String fromUri){
        return (cache != null)?cache.getTitle(fromUri):"";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no cache, callers get CacheItem.empty() rather than null.
        return (cache != null)?cache.getItem(fromUri):CacheItem.empty();
    }

    @Override
    public final String getFileName() {
        return (cache != null)?cache.getFileName():"";
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null)?cache.contains(fromUri):false;
    }

    @Override
    public final void addStateListener(CacheStateListener listener) {
        // Passing null clears the stored listener.
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this same service instance, so all clients
        // share one cache.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks Android to call onRebind when clients bind again later; onRebind is
        // not overridden here.
        return true;
    }

    @Override
    public void onCreate(){
        // Swaps in a fresh map if the field was cleared or holds the shared EMPTY instance, so the
        // forwarder below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        // The forwarder is given this service; it is detached again in onDestroy before the cache
        // is dropped.
        cache.addStateListener(new CacheStateForwarder(this));
        if (downloaderReceiver == null) {
            // One filter covers all four downloader outcomes, and FileDownloaderReceiver tells
            // them apart by action.
            final IntentFilter downloaderFilter = new IntentFilter("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cytatix.ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cytatix.ringtones.FileDownloader.broadcast.ERROR");
            // An intent that carries categories only matches a filter listing every one of them,
            // so the default category is declared here as on every broadcast this service sends.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.cytatix.ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cytatix.ringtones.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cytatix.ringtones.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The saving state is reset only when the receiver that clears it is actually
                // registered.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.cytatix.ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cytatix.ringtones.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cytatix.ringtones.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Loading state is reset together with registering the receiver that clears it
                // later.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver with the flag required on newer Android versions.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 a not-exported flag exists and limits delivery to broadcasts from this app;
        // apps targeting Android 14 must pass an export flag, while older versions only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy(){
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName here means the save below is not skipped as a duplicate,
            // even if a save of the same file was still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null, because saveCache does nothing when no cache is
        // held; an empty cacheFileName also makes it a no-op.
        saveCache(cacheFileName);
        if (cache != null){
            // Detaches the state listener so the map no longer calls back into this destroyed
            // service.
            cache.addStateListener(null);
        }
        cache = null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String fileName;
        if (action.equals("com.cytatix.ringtones.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.cytatix.ringtones.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name; the
                // load branch below does the same.
                fileName = "com.cytatix.ringtones_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.cytatix.ringtones.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cytatix.ringtones_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.cytatix.ringtones.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.cytatix.ringtones.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false; a missing FROM_URI arrives as null and
            // requestDownload then does nothing.
            final boolean forceOverwrite = intent.getBooleanExtra("com.cytatix.ringtones.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cytatix.ringtones.extra.AUTOPLAY", false);
            requestDownload(fromUri, forceOverwrite, autoplay);
        } else if (action.equals("com.cytatix.ringtones.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // NOT_STICKY: if the process is killed, Android does not restart the service unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Makes fileName the active cache file, saving the current one first when it differs. Example:
     * with cacheFileName "a.dat", queueCacheFile("b.dat") stores "b.dat" as pending and saves
     * "a.dat"; when the saver replies for "a.dat", its receiver loads "b.dat". With no current
     * file the load starts at once; the same name just clears any pending switch.
     */
    public final void queueCacheFile(final String fileName){
        // Null or empty names are ignored without touching any state.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheFileName == null || cacheFileName.length() == 0){
            loadCache(fileName);
        }
        else if (!fileName.equals(cacheFileName)) {
            pendingFileName = fileName;
            saveCache(cacheFileName);
        }
        else{
            pendingFileName = "";
        }
    }

    /**
     * Returns true when an ALREADY_IN_CACHE broadcast was sent or a download was handed to
     * FileDownloader, and false if no cache is held, the URI is null or empty, or no network is
     * available.
     */
    public final boolean requestDownload(final String fromUri, final boolean forceOverwrite, final boolean autoplay) {
        boolean started = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // forceOverwrite skips this shortcut and always goes to the download path.
            if (!forceOverwrite && cache.isLoading(fromUri)) {
                // check to make sure file exists then send broadcast,
                // otherwise continue to download
                final String localPath = cache.getLocalPath(fromUri);
                final File localFile = new File(localPath);
                // If the file is gone, this branch falls through and downloads it again instead of
                // reporting it as cached.
                if (localFile.exists()) {
                    // The state becomes READY before the broadcast is sent, so listeners reacting
                    // to it read the updated state.
                    cache.setState(fromUri, CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cytatix.ringtones.extra.TO_PATH", localPath);
                    intent.putExtra("com.cytatix.ringtones.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectionUtils.isNetworkAvailable(this)) {
                // The item is marked QUEUED before the downloader is started;
                // FileDownloaderReceiver later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or
                // ERROR.
                cache.setState(fromUri, CacheState.QUEUED);
                // The path from getFileName is treated as a folder and created with its parents;
                // mkdirs returns false when it already exists, which is fine here.
                final File cacheFolder = new File(cache.getFileName());
                cacheFolder.mkdirs();
                // The item's title becomes its local path; it is stored first and read back for
                // TO_PATH so the intent carries the same value the cache holds.
                final String localPath = cache.getTitle(fromUri);
                cache.setLocalPath(fromUri, localPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.cytatix.ringtones.extra.TO_PATH", cache.getLocalPath(fromUri));
                intent.putExtra("com.cytatix.ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cytatix.ringtones.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.cytatix.ringtones.extra.OVERWRITE", forceOverwrite);
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.cytatix.ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                started = true;
            }
        }
        return started;
    }

    /**
     * Sends CANCEL to FileDownloader only for an item in DOWNLOADING; QUEUED and every other state
     * are left unchanged. The cache state is not changed here: the downloader's CANCELLED
     * broadcast sets it through FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // check the cache
            final CacheState status = cache.getState(fromUri);
            if (status == CacheState.QUEUED) {
                // queued downloads are left as they are
            } else if (status == CacheState.DOWNLOADING) {
                // ask the downloader to cancel;
                // its broadcast updates the cache
                final Intent intent = new Intent("com.cytatix.ringtones.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
                this.startService(intent);
            }
        }

    }

    /**
     * Returns true whenever all the guard conditions pass, even if the stored path is empty and
     * nothing is done.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean requestSent = false;
        // Every condition must hold, including an available network and isLoading for the URI;
        // otherwise nothing happens and false is returned.
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectionUtils.isNetworkAvailable(this) && cache.isLoading(fromUri)) {
            final String localPath = cache.getLocalPath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                final File f = new File(localPath);
                if (f.exists()) {
                    // An existing file is deleted in the background by FileDeleteTask, and the
                    // callback is given the service, the URI and the path so it can finish once
                    // the task is done.
                    final FileDeleteCallback callback = new FileDeleteCallback(this, fromUri, localPath);
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(localPath);
                } else {
                    // With no file on disk, the item is unpinned and marked READY at once, with no
                    // background task.
                    cache.setPinned(fromUri, false);
                    cache.setState(fromUri, CacheState.READY);
                }
            }
            requestSent = true;
        }
        return requestSent;
    }

    /**
     * Starts a load unless the file name is null or empty, no cache is held, or the same file is
     * already loading.
     */
    final void loadCache(final String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFileName)) {
            final Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.cytatix.ringtones.extra.FILENAME", file);
            // Tracking is set before the intent goes out, so the loader's reply is matched against
            // loadingFileName.
            loading = true;
            loadingFileName = file;
            startService(loadCache);
            // A pending switch to this same file is satisfied by this load, so it is cleared to
            // keep the saver receiver from loading it again.
            if (file.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Starts a save unless the name is null or empty, no cache is held, or a save of the same file
     * is already in flight.
     */
    private void saveCache(final String file) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFileName)) {
            final Intent saveCache = new Intent(this, AudioCacheSaver.class);
            // The map itself goes into the intent, so cache must be an AudioCacheMap here or the
            // cast fails.
            saveCache.putExtra("com.cytatix.ringtones.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveCache.putExtra("com.cytatix.ringtones.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            this.startService(saveCache);
        }
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra; receivers can tell it from a
     * file error by that empty value.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the given value in the FILE extra.
     */
    final void broadcastFileError(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * ERROR with both a message and a file.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cytatix.ringtones.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled saves and for cancelled loads, so receivers cannot tell the two
     * apart from the action.
     */
    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FILENAME", file);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FILENAME", file);
        this.sendBroadcast(intent);
    }

    final void broadcastSaved(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FILENAME", file);
        this.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the local path that was removed, in the same extras the download
     * broadcasts use.
     */
    final void broadcastDeleted(final String fromUri, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytatix.ringtones.extra.TO_PATH", localPath);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String localPath, final boolean autoplay) {
        // create and send an Intent to notify listeners
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytatix.ringtones.extra.TO_PATH", localPath);
        intent.putExtra("com.cytatix.ringtones.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String localPath) {
        // create and send an Intent to notify listeners
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytatix.ringtones.extra.TO_PATH", localPath);
        this.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so receivers must map it back with CacheState.valueOf;
     * status must not be null.
     */
    final void broadcastStatusChange(final String fromUri, final CacheState status) {
        // create and send an Intent to notify listeners
        final Intent intent = new Intent();
        intent.setAction("com.cytatix.ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytatix.ringtones.extra.STATUS", status.name());
        intent.putExtra("com.cytatix.ringtones.extra.FILE", fromUri);
        this.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose FILENAME equals the service's
     * savingFileName is acted on. Each of the three outcomes re-broadcasts the result, clears the
     * saving state and then starts any pending load, so a switch of cache file still goes ahead
     * after a failed or cancelled save.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                // Replies for other files, such as one whose tracking onDestroy already cleared,
                // are ignored.
                if (file != null && file.equals(service.savingFileName)) {
                    service.broadcastSaved(file);
                    service.saving = false;
                    service.savingFileName = "";
                    // savingFileName is cleared first so the tracking reflects that no save is
                    // running before the pending load starts.
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                        service.loadCache(service.pendingFileName);
                        // Cleared even if loadCache skipped the request because that file was
                        // already loading.
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                if (file != null && file.equals(service.savingFileName)) {
                    service.broadcastCancelled(file);
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
            else if ("com.cytatix.ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                if (file != null && file.equals(service.savingFileName)) {
                    // The generic error is sent without the file name; the saving state is still
                    // reset.
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if (service.pendingFileName != null && service.pendingFileName.length() > 0){
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies whose FILENAME matches loadingFileName. On LOADED the
     * service's map is replaced by the one carried in the intent and cacheFileName is updated; on
     * CANCELLED or ERROR the previous map and cacheFileName stay as they were.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                if (file != null && file.equals(service.loadingFileName)) {
                    // From here on, the next save or switch of cache file is made against this
                    // file.
                    service.cacheFileName = file;
                    // The old map is dropped, not merged, so items that existed only there are
                    // gone after the load.
                    service.cache = (AudioCacheMap)intent.getParcelableExtra("com.cytatix.ringtones.extra.AUDIO_CACHE");
                    if (file.equals(service.pendingFileName)){
                        service.pendingFileName = "";
                    }
                    // The new map gets a CacheLoaderStateForwarder built from this receiver.
                    service.cache.addStateListener(new CacheLoaderStateForwarder(this));
                    service.broadcastLoaded(file);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                if (file != null && file.equals(service.loadingFileName)) {
                    service.broadcastCancelled(file);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
            else if ("com.cytatix.ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.cytatix.ringtones.extra.FILENAME");
                if (file != null && file.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. Each one is acted on only when its URI is non-empty and
     * present in the current map, so replies for items missing from the map, for example after a
     * switch of cache file, are ignored. The item's state is updated, and the result is re-sent as
     * an AudioCache broadcast, except for CANCELLED.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // notify the cache
                    final String localPath = intent.getStringExtra("com.cytatix.ringtones.extra.TO_PATH");
                    // The state moves from QUEUED to DOWNLOADING before the matching AudioCache
                    // broadcast goes out.
                    service.cache.setState(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, localPath);
                }
            }
            if ("com.cytatix.ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // notify the cache
                    final String localPath = intent.getStringExtra("com.cytatix.ringtones.extra.TO_PATH");
                    // A finished download is pinned before its state becomes DOWNLOADED;
                    // deleteCachedFile is what unpins it again.
                    service.cache.setPinned(fromUri, true);
                    service.cache.setState(fromUri, CacheState.DOWNLOADED);
                    // The AUTOPLAY flag set when the download was requested travels through the
                    // downloader and back out to listeners.
                    final boolean autoplay = intent.getBooleanExtra("com.cytatix.ringtones.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, localPath, autoplay);
                }
            }
            else if ("com.cytatix.ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // Only the state changes; no AudioCache broadcast follows a cancelled
                    // download.
                    service.cache.setState(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.cytatix.ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytatix.ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    service.cache.setState(fromUri, CacheState.ERROR);
                    final String message = intent.getStringExtra("com.cytatix.ringtones.extra.ERROR_MESSAGE");
                    // A non-empty message is passed to broadcastFileError, which puts it in the
                    // FILE extra; otherwise the generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        service.broadcastFileError(message);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
