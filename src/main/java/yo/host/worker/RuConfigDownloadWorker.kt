/*
 * Downloads a JSON config chosen by locale and stored home country, and uses its root_domain to
 * set the server root domain. downloadIfDue checks the fetch policy, the locale and a minimum
 * interval, records the attempt time and calls scheduleDownload, which enqueues a unique job that
 * needs a network connection. startWork hands its completer to fetchConfig, which runs a
 * JsonDownloadTask and completes the future from the task's outcome. onStopped cancels a
 * still-running task on the AppHolder thread.
 */
package yo.host.worker

import android.content.Context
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
import core.AppContext
import app.bridge.BuildFlags
import log.Log2
import system.AppHolder
import i18n.Strings
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import time.TimeUtils
import yo.lib.mp.model.options.GeneralSettings
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    companion object {

        fun scheduleDownload() {
            Log2.log("RuConfigDownloadWorker.download(), scheduling...")

            val workManager = WorkManager.getInstance(AppContext.get())
            val inputData = Data.Builder().build()
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // If a run returns retry, it is rescheduled with exponential backoff starting at 5000
            // ms.
            val downloadPlacesWorkRequest = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()

            // REPLACE means that scheduling again replaces any download still pending under this
            // name.
            workManager.enqueueUniqueWork("download-ru-config", ExistingWorkPolicy.REPLACE, downloadPlacesWorkRequest)
        }

        fun downloadIfDue() {
            val isRuLocale = Strings.normalizeLanguage(Locale.getDefault().getLanguage()) == "ru"
            val fetchPolicy = GeneralSettings.getRuConfigFetchPolicy()
            // && binds tighter than ||, so the download runs for "all", or for "ru_locale" only
            // when the language is Russian. Any other policy value does nothing.
            if (fetchPolicy == "all" || fetchPolicy == "ru_locale" && isRuLocale) {
                val isSmallInterval = BuildFlags.debug
                // The minimum gap between downloads is 60000 ms in debug builds and 3600000 ms
                // otherwise.
                var intervalMs = (if (isSmallInterval) 60000L else 3600000L)

                // check if the config was downloaded longer than the interval ago
                if (abs(TimeUtils.currentUtc() - GeneralSettings.getRuConfigLastDownloadGmt()) > intervalMs) {
                    // abs also triggers a download when the stored time lies in the future. The
                    // time is saved before scheduling, so a failed download still waits the full
                    // interval. For example, a download 1800000 ms ago with the release interval
                    // does nothing.
                    GeneralSettings.setRuConfigLastDownloadGmt(TimeUtils.currentUtc())
                    scheduleDownload()
                }
            }
        }

        private fun fetchConfig(worker: RuConfigDownloadWorker, completer: CallbackToFutureAdapter.Completer<Result>) {
            Log2.log("RuConfigDownloadWorker.startWork()")
            // The completer is stored before the download starts, so it is always set before the
            // callback can use it.
            worker.completer = completer
            val isRuLang = Strings.normalizeLanguage(Locale.getDefault().getLanguage()) == "ru"
            val isRuStored = GeneralSettings.getLastHomeCountryCode() == "ru"
            // For example, a Russian language with a Russian home gives
            // ru_config_ru_locale_ru_home.json, and neither condition gives ru_config.json.
            var filename = ("ru_config"
                        + (if (isRuLang && isRuStored) "_ru_locale_ru_home" else if (isRuLang) "_ru_locale" else if (isRuStored) "_ru_home" else "")
                        + ".json")
            val url = "https://files.weather-app.example/${filename}"

            val task = JsonDownloadTask(url, false)
            worker.downloadTask = task

            // This callback completes the future exactly once. A cancelled task cancels the
            // future, a 404 clears the domain and still succeeds, any other error fails without
            // retry, and a success may store a new domain.
            task.runWhenFinished { v: Task2 ->
                if (task.isCancelled) {
                    completer.setCancelled()
                    return@runWhenFinished
                }
                val e = task.error
                if (e != null) {
                    Log2.log("RuConfigDownloadWorker, finish, error")
                    // config file not found on the server, fall back to the default domain
                    if (e is HttpError && e.code == 404) {
                        Log2.log("File not found, rootDomain discarded to default")
                        GeneralSettings.setServerRootDomain(null)
                        completer.set(Result.success())
                    } else {
                        completer.set(Result.failure())
                    }
                } else {
                    Log2.log("RuConfigDownloadWorker, finish, success")
                    val rootDomain = JsonUtils.getString(task.getJsonObject(), "root_domain")
                    // The domain is stored only when root_domain is present. A missing key keeps
                    // the stored domain.
                    if (rootDomain != null) {
                        Log2.log("ru_config detected domain: \"${rootDomain}\"")
                        GeneralSettings.setServerRootDomain(rootDomain)
                    }
                    // Download complete, notify the worker.
                    completer.set(Result.success())
                }
            }
            Log2.log("RuConfigDownloadWorker.onStartJob(), before task.start()")
            task.start()
        }
    }

    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    /**
     * This is set by fetchConfig and cleared in onStopped.
     */
    var downloadTask: TaskBase? = null

    override fun onStopped() {
        //cancel the download task when the worker is stopped prematurely
        Log2.log("DownloadGeoLocationInfoWorker.onStopped()")

        // The cancel and the clear both run on the AppHolder thread, not on the thread that called
        // onStopped.
        AppHolder.get().thread.post {
            val task = downloadTask
            if (task != null && task.isRunning()) {
                task.cancel()
            }
            // This clears the field whenever a task was set, whether or not it was still running.
            task?.let { downloadTask = null }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // fetchConfig runs inside getFuture's lambda, so the download starts before startWork
        // returns.
        val result: ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
            fetchConfig(this, completer)
        }
        return result
    }
}
