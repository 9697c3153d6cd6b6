/*
 * Downloads location information for a latitude/longitude pair once the host app has finished
 * loading, passes the result to the geo-location monitor, and then may refresh current and
 * forecast weather for "#home". startWork turns the callback flow into a ListenableFuture by
 * storing a Completer in a field. onHostReady2 builds a composite TaskBase whose finish callback
 * resolves that completer, but only after the host reports its work is ready. The download task's
 * finish callback appends weather subtasks to the same composite. onStopped cancels the composite
 * through Clock, and the companion object schedules, queries and cancels the single unique job.
 */
package yo.host.work

import app.host.startup.AppContext
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import core.Logger
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ManualTask
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class DownloadGeoLocationInfoWorker(appContext: Context, private val workerParams: WorkerParameters)
    : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned inside startWork's getFuture lambda and resolved only in onTaskFinished; being
     * lateinit, any access before startWork throws.
     */
    lateinit var completer: Completer<Result>

    /**
     * Kept so onStopped can cancel the running work; it stays null until onHostReady2 runs and is
     * reset to null by onStopped.
     */
    var compositeTask: TaskBase? = null

    /**
     * The returned future completes only when the completer is set, which happens after host
     * loading, the download and any weather subtasks have finished and onWorkReady has fired.
     */
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture {
            Logger.log("DownloadGeoLocationInfoWorker.startWork()")
            completer = it
            AppContext.getInstance().startLoading {
                onHostReady2()
            }
        }
    }

    fun onHostReady2() {
        // If WorkManager stopped the worker while the host was still loading, nothing is started
        // and the completer is never set.
        if (isStopped) {
            Log2.log("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData = workerParams.inputData
        // NaN is the marker for a missing key; only lat and lon are checked, so alt and accuracy
        // may stay NaN and still reach locationInfoKnown.
        val lat = inputData.getDouble(KEY_LATITUDE, Double.NaN)
        val lon = inputData.getDouble(KEY_LONGITUDE, Double.NaN)
        val alt = inputData.getDouble(KEY_ALTITUDE, Double.NaN)
        val accuracy = inputData.getFloat(KEY_ACCURACY, Float.NaN)
        val clientItem = inputData.getString(KEY_CLIENT_ITEM)
        if (lat.isNaN() || lon.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$lat, lon=$lon")
        }
        val locationManager = AppContext.getInstance().model.locationManager

        // The request takes floats, so the coordinates are narrowed here, while locationInfoKnown
        // later receives the original doubles.
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        // With no activity in front the server request is marked as background.
        request.isBackground = !AppContext.getInstance().hasActiveActivities()
        request.clientItem = clientItem
        // A missing clientItem is only reported; the request still goes out with a null client
        // item.
        if (clientItem == null) {
            ErrorReporter.Debug.report(IllegalStateException("clientItem missing"))
        }
        val task = LocationInfoDownloadTask(request)

        val compositeTask = TaskBase()
        this.compositeTask = compositeTask
        // The callback captures the local compositeTask, not the field, so onStopped clearing the
        // field does not change what is reported.
        compositeTask.onFinishCallback = Task2.FinishCallback { onTaskFinished(compositeTask) }
        compositeTask.add(task)

        // The suffix only marks the task's origin in log output.
        task.name += ", from DownloadGeoLocationInfoWorker"
        task.onFinishCallback = Task2.FinishCallback { event: TaskEvent ->
            Logger.log("DownloadGeoLocationInfoWorker.onFinish(), request=${task.request}, isSuccess=${task.isSuccess}")
            if (task.error != null) {
                Logger.log("error=" + task.error)
            }
            // A cancelled download adds no weather work; a failed one also adds none, because
            // isSuccess is false and the block below is skipped.
            if (task.isCancelled) return@FinishCallback
            if (task.isSuccess) {
                // A success that carries no info is treated as a broken state and throws.
                val info = task.info ?: throw IllegalStateException("Required value was null.")
                locationManager.geoLocationMonitor.locationInfoKnown(lat, lon, alt, accuracy, info)

                val weatherTask = TaskBase()
                weatherTask.name = "geojob.compositeTask.weather"
                val locationController = AppContext.getInstance().hostWork
                Logger.log("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=${locationController.isHomeIncluded}")
                // Each flag adds its own ManualTask; if neither flag is set, an empty weatherTask
                // is still added to the composite.
                if (locationController.isHomeIncluded) {
                    weatherTask.add(findWeatherTask("current"))
                }
                if (locationController.isForecastIncluded) {
                    weatherTask.add(findWeatherTask("forecast"))
                }
                compositeTask.add(weatherTask)
            }
        }

        Logger.log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * Once the host signals onWorkReady, the composite's state is mapped onto the worker result:
     * cancelled gives setCancelled, any error gives failure, and otherwise success.
     */
    private fun onTaskFinished(task: Task2) {
        Logger.log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        AppContext.getInstance().onWorkReady {
            Logger.log("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) completer.setCancelled()
            else if (task.error != null) completer.set(Result.failure())
            else {
                Logger.log("DownloadGeoLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }


    /**
     * The cancel is posted through Clock instead of running directly on the thread that
     * WorkManager calls onStopped on; a composite that has already finished is only dropped.
     */
    override fun onStopped() {
        Logger.log("DownloadGeoLocationInfoWorker.onStopped()")
        Clock.get().post {
            val compositeTask = this.compositeTask
            if (compositeTask != null){
                if (compositeTask.isRunning) compositeTask.cancel()
                this.compositeTask = null
            }
        }
    }

    /**
     * Returns a ManualTask that is already started. It is marked done when the best cached record
     * is missing or stale and a "#home" load of the same kind is already in progress, when a newly
     * started WeatherLoadTask finishes (with or without an error), or when a fresh record is found
     * and the phase was not cancelled.
     */
    private fun findWeatherTask(resolvedId: String): ManualTask {
        val taskPhase = ManualTask()
        taskPhase.start()
        val locationManager = AppContext.getInstance().model.locationManager
        locationManager.findBestTransientWeatherRecord(
                resolvedId,
                WeatherCacheRecord.Callback { record: WeatherCacheRecord? ->
                    if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                        Logger.log("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=$resolvedId, record: ${if (record == null) "null" else "updated=" + record.isUpdated + ", location=" + record.locationId}")
                    }
                    // A missing record or one not marked updated triggers a load; a fresh record
                    // skips straight to done below.
                    if (record == null || !record.isUpdated) {
                        Logger.log("request=$resolvedId, good weather record not found, instantly update weather")
                        val request = locationManager.createWeatherRequest("#home", resolvedId)
                        request.background = true
                        request.clientItem = "geoJob_s"
                        // This avoids starting a duplicate load, but the phase finishes at once
                        // instead of waiting for the load already running.
                        if (WeatherManager.isLoading("#home", resolvedId, request.providerId)) {
                            taskPhase.done()
                        } else {
                            val task = WeatherLoadTask(request)
                            task.name += ", from DownloadGeoLocationInfoWorker"
                            task.onFinishSignal.add(object : EventListener<Event> {
                                override fun onEvent(event: Event) {
                                    onWeatherTaskFinish(event)
                                }

                                private fun onWeatherTaskFinish(event: Event) {
                                    Logger.log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=${task.request}")
                                    val error = task.error
                                    if (error != null) Logger.log("error=" + error)
                                    // The listener removes itself so it runs once; the isFinished
                                    // check stops done() from being called on a phase that has
                                    // already finished or been cancelled.
                                    task.onFinishSignal.remove(this)
                                    if (!taskPhase.isFinished) taskPhase.done()
                                }
                            })
                            task.start()
                        }
                        return@Callback
                    }
                    // A phase cancelled while the cache lookup was pending is left as it is, not
                    // marked done.
                    if (taskPhase.isCancelled) return@Callback
                    taskPhase.done()
                }
        )

        return taskPhase
    }

    companion object {
        /**
         * These keys link enqueueDownload's input Data to what onHostReady2 reads back.
         */
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_ALTITUDE = "altitude"
        private const val KEY_ACCURACY = "accuracy"
        private const val KEY_CLIENT_ITEM = "clientItem"
        private const val JOB_NAME = "download-geo-location-info"
        /**
         * REPLACE means a newer position cancels any pending or running job under JOB_NAME. The
         * job runs only with a network connection, and the exponential backoff starts at 5000 ms.
         */
        fun enqueueDownload(
            lat: Double,
            lon: Double,
            alt: Double,
            accuracy: Float,
            clientItemName: kotlin.String?
        ) {
            Log2.log("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager: WorkManager = WorkManager.getInstance(AppContext.getInstance().context)
            val inputData = Data.Builder()
                    .putDouble(KEY_LATITUDE, lat)
                    .putDouble(KEY_LONGITUDE, lon)
                    .putDouble(KEY_ALTITUDE, alt)
                    .putFloat(KEY_ACCURACY, accuracy)
                    .putString(KEY_CLIENT_ITEM, clientItemName)
                    .build()

            // Create a Constraints object that defines when the task should run
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            // ...then create a OneTimeWorkRequest that uses those constraints
            val downloadInfo = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                    .setInputData(inputData)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build()

            workManager.enqueueUniqueWork(JOB_NAME, ExistingWorkPolicy.REPLACE, downloadInfo)
        }

        /**
         * This blocks on future.get() and inspects only the first WorkInfo. For example, a job in
         * the SUCCEEDED state gives false, and any execution or interrupt error is reported and
         * also gives false.
         */
        fun isDownloadScheduled(): Boolean {
            val workManager: WorkManager = WorkManager.getInstance(AppContext.getInstance().context)
            val future = workManager.getWorkInfosForUniqueWork(JOB_NAME)
            try {
                val infoList = future.get()
                if (infoList.size == 0) return false
                val state = infoList[0].state
                return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
            } catch (e: ExecutionException) {
                ErrorReporter.Debug.report(e)
            } catch (e: InterruptedException) {
                ErrorReporter.Debug.report(e)
            }
            return false
        }

        /**
         * This cancels the job under JOB_NAME whether it is enqueued or running; a running worker
         * gets onStopped.
         */
        fun cancelDownload() {
            val workManager: WorkManager = WorkManager.getInstance(AppContext.getInstance().context)
            workManager.cancelUniqueWork(JOB_NAME)
        }
    }
}
