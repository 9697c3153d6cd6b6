/*
 * Asks the showcase repository to load the showcase and, after a load without error, decides
 * whether to enqueue CheckNewLandscapesWorker. The work runs as a 25-hour periodic job on a
 * connected network (60 minutes in debug builds), or as a one-time delayed job; both use the
 * unique name "showcase". startWork posts startCheck to AppContext's workChecker. checkForUpdates
 * either succeeds at once, if a load is already running, or requests a load and waits for
 * onShowcaseLoadFinished. onShowcaseLoaded turns the task outcome into the work result.
 */
package yo.host.worker;

import app.host.startup.AppContext;

import time.TimeUtils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.bridge.BuildFlags;

import java.util.concurrent.TimeUnit;

import core.Logger;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task2;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckShowcaseVersionWorker extends ListenableWorker {

    /**
     * @param ctx    The application Context
     * @param params Parameters to setup the internal state of this worker
     */
    public CheckShowcaseVersionWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /**
     * When a load is already in progress the work succeeds at once without waiting, so that run
     * schedules no new-landscapes check.
     */
    private void checkForUpdates(CallbackToFutureAdapter.Completer completer) {
        Logger.info(TAG, "checkForUpdates: ...");
        final LandscapeShowcaseRepository repo = YoModel.INSTANCE.getShowcaseRepo();
        if (repo.isShowcaseLoading()) {
            Logger.info(TAG, "Task is already running");
            completer.set(Result.success());
            return;
        }

        repo.requestLoadShowcaseTask(true);
        // An anonymous class is used so the listener can remove itself through this.
        repo.onShowcaseLoadFinished.add(new EventListener<Task2>() {
            @Override
            public void onEvent(Task2 e) {
                // Removed once the work has its result, so later loads don't reach this worker.
                if (!e.isCancelled()) repo.onShowcaseLoadFinished.remove(this);
                // A cancelled event keeps the listener registered and sets no result, so the work
                // waits for a later load that is not cancelled.
                onShowcaseLoaded(completer, e);
            }
        });
    }

    private static final String TAG = "CheckShowcaseVersionWorker";

    public static void enqueue(Context context) {
        Logger.info(TAG, "enqueue");
        long intervalDuration = BuildFlags.debug ? 60 : 25;
        TimeUnit interval = BuildFlags.debug ? TimeUnit.MINUTES : TimeUnit.HOURS;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(
                CheckShowcaseVersionWorker.class,
                intervalDuration,
                interval
        );
        PeriodicWorkRequest request = builder
                .addTag("showcase")
                .setConstraints(constraints)
                .build();

        WorkManager scheduler = WorkManager.getInstance(context);
        // KEEP leaves an existing periodic schedule untouched, so repeated calls do not reset its
        // timing.
        scheduler.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Enqueue it with a delay.
     */
    public static void enqueueDelayed(long delay, Context context) {
        WorkManager scheduler = WorkManager.getInstance(context);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class);
        OneTimeWorkRequest request = builder.setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        scheduler.beginUniqueWork("showcase", ExistingWorkPolicy.REPLACE, request).enqueue();
    }

    private void onShowcaseLoaded(CallbackToFutureAdapter.Completer completer, Task2 task) {
        // Cancelled tasks set no result here.
        if (task.isCancelled()) return;
        Logger.info(TAG, "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        // A load error returns Result.failure() rather than Result.success(), and no
        // new-landscapes check is scheduled.
        if (task.getError() != null) {
            completer.set(Result.failure());
            return;
        }

        scheduleNewLandscapesCheck();

        completer.set(Result.success());
    }

    private void startCheck(CallbackToFutureAdapter.Completer completer) {
        checkForUpdates(completer);
    }

    @Nullable
    private Object runOnMainThread(CallbackToFutureAdapter.Completer completer) {
        AppContext.getInstance().workChecker.post(() -> startCheck(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.info(TAG, "onWorkerCancel");
    }

    /**
     * Nothing is scheduled while a new-landscapes notification is already pending.
     */
    private void scheduleNewLandscapesCheck() {
        if (GeneralSettings.isNewLandscapesNotificationPending()) return;
        long now = TimeUtils.now();
        long t = GeneralSettings.getNewLandscapesCheckGmt();
        // Zero means no check time was stored yet. It is set to one interval ahead, so the first
        // check on such an install waits a full interval.
        if (t == 0) {
            t = now + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS;
            GeneralSettings.setNewLandscapesCheckGmt(t);
        }
        // In debug builds, or when the install version code is below 644, the threshold is now
        // itself and the check is always enqueued. Otherwise it runs only once now reaches t, and
        // CheckNewLandscapesWorker then moves t forward again.
        if (now >= (BuildFlags.debug||GeneralOptions.INSTANCE.getInstallVersionCode() < 644 ? now : t)) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        Logger.info(TAG, "startWork");

        ListenableFuture future = CallbackToFutureAdapter.getFuture((completer) -> runOnMainThread(completer));
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }
}
