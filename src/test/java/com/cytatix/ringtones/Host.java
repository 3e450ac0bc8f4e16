/*
 * Couples the app's services and Robolectric so that a test sees the app as it runs on a device.
 * The constructor sets the shadows' global behaviour, then creates the two bound services and
 * registers their binders, so a Host must be built before any activity is launched. The services
 * map holds one instance per class, so the activity's binds, started intents and tests' direct
 * calls all reach the same object. step and run pump the main looper, started services and worker
 * loopers until nothing is left. The static and instance helpers let tests tap rows, pick context
 * items, recreate the activity and seed the saved playlist.
 */
package com.cytatix.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part in a run under Robolectric, which records startService and bindService but
 * runs no service: it creates each service once, hands the bound ones' binders to the connections
 * that bind them with the activity's bind intents, gives each started service its intents and
 * waits for the services' worker threads. Robolectric records a bind as a start too; those
 * intents are not started. The player learns each track's length here (DURATION), and a file descriptor's data
 * source is named by its offset, "asset@offset", so that a run can give an asset metadata.
 */
final class Host {

    /**
     * Length in milliseconds every data source reports, so a test that advances the clock by
     * DURATION lets a playing track reach its end.
     */
    static final int DURATION = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service is created, and its onCreate runs, at most once per Host.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Used twice: to register a binder for each bind intent, and in startServices to skip the
     * starts Robolectric records for those same binds.
     */
    private final List<Intent> binds = new ArrayList<Intent>();
    /**
     * Shared by all started services; the first start gets id 1.
     */
    private int startId;

    Host() {
        // Every source reports DURATION, so the seek bar maximum and total time shown are the same
        // for every track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Executed tasks run on the calling thread, so a task's background part is done once
        // execute returns; tests that need to hold tasks back override this again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted by default so ringtone copies can run; a test that unmounts storage must set it
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These intents must match the activity's bind intents by filterEquals, action included,
        // or Robolectric will not hand over the binder.
        binds.add(new Intent("com.cytatix.ringtones.audio.action.START", null, app, AudioService.class));
        binds.add(new Intent(app, AudioCacheService.class));
        for (Intent bind : binds) {
            // onBind is called here, once per intent, so both services exist before launch and the
            // activity connects to them on bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(bind.getComponent().getClassName()).onBind(bind));
        }
    }

    /**
     * The cast holds because the instance was built from the class with this same name.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    /**
     * Creates the service lazily with buildService().create(); a name that is not a Service
     * subclass fails at asSubclass.
     */
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Hands each recorded startService intent to its service; true if there was one.
     */
    boolean startServices() {
        // Draining the queue removes each intent, so a later call sees only starts made since.
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // A start recorded for a bind would otherwise reach onStartCommand a second time as if
            // the activity had started it.
            if (binds.stream().noneMatch(intent::filterEquals)) {
                // The id is incremented before the call, so the ids run 1, 2, 3 across all
                // services.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                started = true;
            }
        }
        return started;
    }

    /**
     * Runs the main thread, then the started services and their worker threads, once; true if
     * there is more to do.
     */
    boolean step() {
        // The main thread goes first so that work it posts, such as a startService, is queued
        // before services are run.
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = startServices();
        // Worker loopers run after the services so that work the services just handed them is done
        // in the same step.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // True when a service was started or a worker posted back to the main thread, e.g. a
        // finished load posting its result; either means another pass is needed.
        return busy | !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Runs the main thread, the started services and their worker threads until all are idle.
     */
    void run() {
        // Ends only when one step finds no started service and an idle main thread; code that
        // keeps starting services would loop here.
        while (step()) {
        }
    }

    /**
     * The last broadcast whose action ends with the name, or null.
     */
    Intent broadcast(String name) {
        // Overwritten on each match, so the latest broadcast wins; the suffix match lets callers
        // pass short names.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith(name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Starts a service of the app with the action and runs until all is idle.
     */
    void start(Class<? extends Service> type, Intent intent) {
        // setClass replaces any component on the caller's intent, which is changed in place.
        app.startService(intent.setClass(app, type));
        run();
    }

    /**
     * Launches the activity through its lifecycle, as the launcher does, and runs the app.
     */
    ActivityController<Audio35518> launch() {
        // setup takes the activity through create, start and resume; run then lets the bound
        // services and playlist loading finish.
        ActivityController<Audio35518> controller = Robolectric.buildActivity(Audio35518.class).setup();
        run();
        return controller;
    }

    /**
     * Recreates the activity, as a configuration change does, and shows again on the new activity
     * the managed dialogs that were showing, as Android's dialog restore does: Robolectric keeps
     * managed dialogs to itself and saves none.
     */
    void recreate(ActivityController<Audio35518> controller) {
        List<Integer> showing = new ArrayList<Integer>();
        // Only ids 0 to 3 are checked, the managed dialogs the tests use.
        for (int id = 0; id <= 3; id++) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if ((dialog != null) && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            // showDialog on the new activity builds the dialog again through its onCreateDialog.
            controller.get().showDialog(id);
        }
        run();
    }

    /**
     * Taps a row of the list.
     */
    static void tap(Audio35518 activity, int position) {
        ListView list = activity.getListView();
        // The position is passed as both position and row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Long-presses a row and returns the item of the context menu group, as the user picks it.
     */
    static MenuItem contextItem(Audio35518 activity, int position, int group) {
        // Builds the context menu directly as a long press would; returns the first item in the
        // group, or null when no item has it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ListView list = activity.getListView();
        activity.onCreateContextMenu(menu, list,
                new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Writes the playlist file a later start loads, written the given time ago, with the items.
     */
    void writePlaylist(long age, AudioItem... items) throws Exception {
        // The id is the asset folder the tracks come from; the file name is the one a start loads.
        Playlist playlist = new PlaylistBuilder("Audio35518/playlist_314410_286128_35518",
                Audio35518.class.getName()).build();
        playlist.items.addAll(java.util.Arrays.asList(items));
        try (java.io.OutputStream out = app.openFileOutput("Audio35518_playlist.json", 0)) {
            // The timestamp is now minus age, so a negative age gives a file from the future.
            out.write(playlist.toJson().put("timestamp", System.currentTimeMillis() - age).toString().getBytes("UTF-8"));
        }
    }
}
