/*
 * Uploads one user weather observation as a WorkManager job. enqueue stores a WeatherData in the
 * request's input Data under one unique name and waits for a network connection, and cancel
 * removes that job. startWork returns a future whose completer passes through two posts to Clock:
 * StartRunnable stores it on the worker, and DataAgeCheckRunnable either cancels stale data or
 * calls sendWeather. sendWeather builds a parameter map and posts it through UgcWebClient, whose
 * callback completes the future. A listener on the future aborts the pending upload if the future
 * is cancelled.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.bridge.BuildFlags
import app.bridge.Callback2
import app.config.RenderFlag
import core.Clock
import core.Logger
import time.TimeUtils
import app.ugc.UgcWebClient
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer
import java.util.concurrent.TimeUnit

class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    /**
     * This is the handle for the upload in flight. sendWeather sets it, and onFutureDone cancels
     * and clears it when the future is cancelled.
     */
    private var sendTask: UgcWebClient.Cancellable? = null
    /**
     * StartRunnable assigns this before sendWeather can run, so sendWeather and the upload
     * callback always find it set.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>

    companion object {
        private const val TAG = "ReportWeatherWorker"

        fun enqueue(context: Context, data: WeatherData) {
            Logger.i(TAG, "enqueue")
            val workManager = WorkManager.getInstance(context)
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val inputData = data.toWorkData()
            // The request waits 1 second before its first run. A Result.retry() returned from
            // sendWeather reschedules it with an exponential backoff that starts at 5 minutes.
            val sendWeatherWorkRequest = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            // REPLACE means a newer observation replaces any job still pending under the same
            // name, so only the latest one is sent.
            workManager.enqueueUniqueWork(
                "SendWeatherWorker",
                ExistingWorkPolicy.REPLACE,
                sendWeatherWorkRequest
            )
        }

        // This runs on the Handler's thread through MainThreadExecutor. isCancelled is true both
        // when WorkManager cancels the work and when DataAgeCheckRunnable calls setCancelled, and
        // in both cases any pending upload is aborted.
        private fun onFutureDone(future: ListenableFuture<*>, worker: ReportWeatherWorker) {
            if (future.isCancelled) {
                worker.sendTask?.let {
                    it.cancel()
                    worker.sendTask = null
                }
            }
            if (future.isDone) {
                Logger.i(TAG, "done")
            }
        }

        fun cancel(context: Context) {
            Logger.i(TAG, "cancel")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("SendWeatherWorker")
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        Logger.i(TAG, "startWork:")

        // getFuture calls this lambda at once with the completer. The actual work is deferred to
        // Clock, so startWork returns without waiting.
        val result: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
            Clock.get().post(StartRunnable(this@ReportWeatherWorker, completer))
        }
        // When the work is cancelled or finished, the onFutureDone will be called
        result.addListener({ onFutureDone(result, this@ReportWeatherWorker) }, MainThreadExecutor.getInstance())
        return result
    }

    private fun sendWeather(data: Data) {
        val weatherData = WeatherData.fromWorkData(data)
        Logger.i(TAG, "send: gmt=${TimeUtils.formatUtc(weatherData.utcObserved)}")
        // Entries are dropped if they are null, if they are NaN (accuracy defaults to NaN), or if
        // they are holdFor, which is only used for the age check. For example, an unset accuracy
        // never reaches the server. Every remaining value is then turned into a string by
        // formatParam.
        val paramMap = data.keyValueMap.mapNotNull { (key, value) ->
            when {
                value == null -> null
                value is Float && value.isNaN() -> null
                value is Double && value.isNaN() -> null
                key == "holdFor" -> null
                else -> key to value
            }
        }
            .associate {
                val (key, value) = it
                key to formatParam(key, value)
            }.toMutableMap()

        // Each key from YoServer.params overwrites a weather key with the same name. A key whose
        // lookup returns null is sent as the literal text "null".
        YoServer.params.keys().forEach { key ->
            paramMap[key] = YoServer.params[key] ?: "null"
        }

        // cid is written last, so it wins over any same-named key from the input data or
        // YoServer.params.
        paramMap["cid"] = YoServer.clientId

        // While RenderFlag is enabled, nothing is sent. The job completes with retry, so
        // WorkManager runs it again after backoff.
        if (RenderFlag.isEnabled()) {
            Logger.i(TAG, "send: InternetAccessLock")
            myCompleter.set(Result.retry())
            return
        }

        // send weather to server
        if (isStopped) {
            // A worker that is already stopped does not start the upload.
            return
        }
        val client = UgcWebClient()
        // A failed post maps to Result.failure(), not retry, so the backoff does not apply to
        // failed uploads.
        client.onResult = { success: Boolean ->
            if (BuildFlags.debug) {
                Toast.makeText(applicationContext, "User weather send success=" + success, Toast.LENGTH_LONG).show()
            }

            myCompleter.set(if (success) Result.success() else Result.failure())
        }
        // The handle is kept so that a cancelled future can abort this post.
        sendTask = client.postWeather(paramMap)
    }

    /**
     * lat and lon go through the LocationManager formatters, and a null result becomes an empty
     * string. utc_observed is formatted as UTC with "Z" appended. Other Doubles, such as altitude,
     * use the earth-coordinate formatter, while Int, Float and String values are passed through as
     * they are. The casts rely on the types that WeatherData.toWorkData writes, and any other type
     * throws.
     */
    private fun formatParam(key: String, value: Any): String {
        if (key == "lat") return LocationManager.formatLatitudeOrNull(value as Double) ?: ""
        if (key == "lon") return LocationManager.formatLongitudeOrNull(value as Double) ?: ""
        if (key == "utc_observed") return TimeUtils.formatUtc((value as Long)) + "Z"
        if (value is Double) return LocationManager.formatEarthCoordinateOrNull(value) ?: ""
        if (value is Int) return value.toString()
        if (value is Float) return value.toString()
        if (value is String) return value
        throw IllegalArgumentException("Unexpected parameter $key")
    }

    /**
     * StartRunnable stores the completer on the worker before posting the age check, so
     * myCompleter is set by the time sendWeather runs.
     */
    private class StartRunnable(private val worker: ReportWeatherWorker, val completer: CallbackToFutureAdapter.Completer<Result>) : Callback2 {
        override fun run() {
            worker.myCompleter = completer
            Clock.get().post(DataAgeCheckRunnable(worker, completer))
        }

        private class DataAgeCheckRunnable(private val worker: ReportWeatherWorker, private val completer: CallbackToFutureAdapter.Completer<Result>) : Callback2 {
            override fun run() {
                // check if data is too old
                val data: Data = worker.inputData
                val weatherData = WeatherData.fromWorkData(data)
                // For example, with utcObserved 1000, the current time 61000 and holdFor 30000,
                // the age is 60000, which is over 30000, so the work is cancelled. A missing
                // holdFor reads as 0, so any positive age cancels the work.
                val dataAge = TimeUtils.currentUtc() - weatherData.utcObserved
                if (dataAge > weatherData.holdFor) {
                    Logger.i(TAG, "skipping work because data is too old - $dataAge ms")
                    // Cancelling the future triggers onFutureDone through the listener added in
                    // startWork.
                    completer.setCancelled()
                    return
                }
                worker.sendWeather(worker.inputData)
            }
        }
    }
}
