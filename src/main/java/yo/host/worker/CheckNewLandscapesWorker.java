/*
 * Runs one check of whether the landscape showcase holds anything new the user has not yet been
 * told about, and records the answer in analytics and settings. startWork returns a future at once
 * and posts the rest to AppContext's workChecker. setCompleter stores the completer and then
 * starts the showcase database read, registering readListener. Each read-finished event calls
 * checkWhenLoaded, which waits until the model reports loaded, then unregisters, scans and
 * completes with success. The completer field is shared between the posted call and the event
 * callback, so it must be assigned before the read is started.
 */
package yo.host.worker;

import app.host.startup.AppContext;

import time.TimeUtils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.bridge.Analytics;
import core.Clock;

import java.util.HashMap;
import java.util.Map;

import core.Logger;

import setup.Initializer;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Null until setCompleter runs on the posted task; checkWhenLoaded sets the worker's single
     * result through it.
     */
    private CallbackToFutureAdapter.Completer completer;
    /**
     * Kept in a field so the same instance that loadShowcase adds can be removed in
     * checkWhenLoaded; a new lambda would not match on removal.
     */
    private final EventListener<Task2> readListener = e -> onShowcaseRead(e);

    /**
     * @param ctx       The application Context
     * @param params    Parameters to setup the internal state of this worker
     */
    public CheckNewLandscapesWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /**
     * An early return leaves the listener registered, so a later read event retries. The listener
     * is removed before reporting, so the report and the success result happen at most once per
     * worker.
     */
    private void checkWhenLoaded() {
        if (!YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel().isLoaded()) return;
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.remove(readListener);
        reportNewLandscapes();
        completer.set(Result.success());
        Logger.info(TAG, "finished");
    }

    /**
     * Enqueues a one-time check, keeping an already queued one.
     */
    public static void enqueue(Context context) {
        Logger.info(TAG, "enqueue");
        WorkManager scheduler = WorkManager.getInstance(context);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class);
        OneTimeWorkRequest request = builder.build();

        // With KEEP under the name "show_whats_new", an enqueue while an earlier check is still
        // queued or running is dropped rather than starting a second one.
        scheduler.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).enqueue();
    }

    private void onShowcaseRead(Task2 task) {
        checkWhenLoaded();
    }

    /**
     * The completer is assigned before loadShowcase so the read callback can find it.
     */
    private void setCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        loadShowcase();
    }

    @Nullable
    private Object runOnMainThread(CallbackToFutureAdapter.Completer completer) {
        AppContext.getInstance().workChecker.post(() -> setCompleter(completer));
        return this;
    }

    /**
     * Runs once the future finishes; only cancellation is logged, and success needs no cleanup.
     */
    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void onWorkerCancel(ListenableFuture future) {
        Logger.info(TAG, "onWorkerCancel");
    }

    private static final String TAG = "CheckNewLandscapesWorker";

    private void reportNewLandscapes() {
        Clock.getInstance().checkThread();

        ShowcaseModel showcase = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        long now = System.currentTimeMillis();
        boolean hasNew = false;
        // Stops at the first hit. Example: group A is not new and its landscapes are all notified,
        // and group B has isNew true and isNotified false; hasNew becomes true at B without B's
        // landscapes being read.
        for (int i = 0; i < showcase.getGroups().size(); i++) {
            GroupModel group = showcase.getGroups().get(i);
            LocalGroupModel localModel = group.getLocalModel();
            if (localModel.isNew && !localModel.isNotified) {
                hasNew = true;
                break;
            }
            // the landscapes of group 13 are not checked one by one
            if (!"13".equals("" + group.getGroupId())) {
                for (int j = 0; j < group.serverModel.landscapes.size(); j++) {
                    // The numeric server id becomes a string and is resolved to the key
                    // LandscapeInfoCollection uses; a landscape with no info (null) does not count
                    // as new.
                    String id = LandscapeServer.resolvePhotoLandscapeId(Integer.toString(group.serverModel.landscapes.get(j).id));
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(id);
                    if (landscapeInfo != null && landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                        hasNew = true;
                        break;
                    }
                }
                // The inner break only leaves the landscape loop, so this one ends the group loop.
                if (hasNew) break;
            }
        }
        Logger.infof(TAG, "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - now);
        Map<String, String> params = new HashMap<>();
        params.put("have_new", Boolean.toString(hasNew));
        Analytics.logEvent("new_landscapes_check", params);

        // A false result leaves any earlier pending flag as it was; only a true result sets it.
        if (hasNew) {
            GeneralSettings.setNewLandscapesNotificationPending(true);
            Analytics.logEvent("new_landscapes_notif_pending", null);
        }

        // The next check time moves one interval ahead whether or not something new was found;
        // CheckShowcaseVersionWorker compares against this value before enqueuing another check.
        GeneralSettings.setNewLandscapesCheckGmt(TimeUtils.now() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
    }

    public void loadShowcase() {
        Initializer.ensureInitialized();

        LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        repo.readShowcaseDatabase();
        // The listener is added only after the read is requested.
        repo.onReadShowcaseFinished.add(readListener);
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        Logger.info(TAG, "startWork");

        // Returns without blocking; the future completes only when checkWhenLoaded sets the
        // result.
        ListenableFuture future = CallbackToFutureAdapter.getFuture((completer) -> runOnMainThread(completer));
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }
}
