/*
 * Runs WeatherCachePurgeTask as a periodic job, every 8 days, or every 45 minutes in debug builds,
 * with no constraints. startWork posts to the Clock thread. setCompleter stores the completer and
 * startTask creates, subscribes to and starts the task. The task field also marks a run in
 * progress: onTaskFinished completes only while it is non-null, and cancellation cancels the task
 * and clears it first, so no result is set after cancellation.
 */
package yo.host.worker;

import core.Clock;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import weather.WeatherCachePurgeTask;

import app.bridge.BuildFlags;

import java.util.concurrent.TimeUnit;

import core.Logger;

import rs.lib.mp.event.Event;

public class WeatherCachePurgeWorker extends ListenableWorker {
    /**
     * Non-null only between startTask and either finish or cancellation.
     */
    private WeatherCachePurgeTask task;
    private CallbackToFutureAdapter.Completer completer;

    /**
     * @param ctx    The application Context
     * @param params Parameters to setup the internal state of this worker
     */
    public WeatherCachePurgeWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    public static void enqueue(Context context) {
        Logger.info(TAG, "enqueue");
        long intervalDuration = BuildFlags.debug ? 45 : 8;
        TimeUnit interval = BuildFlags.debug ? TimeUnit.MINUTES : TimeUnit.DAYS;

        Constraints constraints = new Constraints.Builder()
                .build();

        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(
                WeatherCachePurgeWorker.class,
                intervalDuration,
                interval
        );
        PeriodicWorkRequest request = builder
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();

        WorkManager scheduler = WorkManager.getInstance(context);
        // KEEP leaves an existing periodic schedule in place when enqueue is called again.
        scheduler.enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private void onTaskFinished(Event e) {
        Logger.info(TAG, "finished");
        // A null task means the run was already cancelled or finished, so no result is set twice.
        if (task == null) return;
        task = null;
        completer.set(Result.success());
    }


    private void setCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;

        startTask();
    }

    @Nullable
    private Object runOnMainThread(CallbackToFutureAdapter.Completer completer) {
        Clock.get().post(() -> setCompleter(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    /**
     * Called after the future is cancelled; it stops the running task, and clearing the field
     * makes a later finish signal set no result.
     */
    private void onWorkerCancel() {
        Logger.info(TAG, "onWorkerCancel");
        if (task == null) return;
        task.cancel();
        task = null;
    }

    private static final String TAG = "WeatherCachePurgeWorker";

    private void startTask() {
        Logger.info(TAG, "startTask");
        task = new WeatherCachePurgeTask();
        // The listener is attached before start so a finish signal raised during start is not
        // missed.
        task.onFinishSignal.addListener(e -> onTaskFinished(e));
        task.start();
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        Logger.info(TAG, "startWork");

        // Returns immediately; the future completes when onTaskFinished sets success.
        ListenableFuture future = CallbackToFutureAdapter.getFuture((completer) -> runOnMainThread(completer));
        future.addListener(() -> onFutureDone(future), MainThreadExecutor.Companion.getInstance());
        return future;
    }
}
