/*
 * Schedules and runs periodic background weather downloads through WorkManager. The companion
 * enqueues one unique periodic request for each location and request id, passing the ids and a
 * client item as input data. When WorkManager runs the request, startWork hands the future's
 * completer to loadFromInputData on the Clock thread. That method reports success at once if the
 * cached record is already updated; otherwise startWeatherLoad starts a WeatherLoadTask, and the
 * task's finish listener turns its outcome into the worker result, while onStopped cancels a task
 * that is still running.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.device.DeviceUtils
import app.host.startup.AppContext
import com.google.common.util.concurrent.ListenableFuture
import core.Clock
import java.util.concurrent.TimeUnit
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import util.Check
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) : ListenableWorker(appContext, params) {

  companion object WeatherDownloadScheduler {
    /**
     * For resolvedId "abc" and requestId "current" this gives "weather_download:abc/current";
     * WeatherJobController builds the same name to find existing work.
     */
    fun uniqueWorkName(resolvedId: String, requestId: String) = "weather_download:" + resolvedId + "/" + requestId

    fun enqueueWeatherDownload(resolvedId: String, requestId: String, clientItem: String) {
      // The id must not be empty after stripGn and must not contain '#', so placeholder ids have
      // to be resolved before they are enqueued.
      require(!Check.isEqual(LocationId.stripGn(resolvedId), "")) { "locationId is an empty string" }
      require(!resolvedId.contains("#"))

      val workManager = WorkManager.getInstance(AppContext.getInstance().getContext())
      val inputData = Data.Builder()
        .putString("locationId", resolvedId)
        .putString("requestId", requestId)
        .putString("clientItem", clientItem)
        .build()
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
      // The remote-config value is in minutes and is converted to milliseconds, e.g. 30 becomes 30
      // * 60 * 1000 = 1,800,000.
      val jobInterval = YoModel.remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60 * 1000
      val uniqueName = uniqueWorkName(resolvedId, requestId)
      val workRequest = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, jobInterval, TimeUnit.MILLISECONDS)
        .setInputData(inputData)
        .addTag("weather_download")
        .addTag(uniqueName)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
        .setConstraints(constraints)
        .build()
      // KEEP leaves existing work with the same unique name as it is, so calling this again does
      // not reset its schedule or replace its input data.
      workManager.enqueueUniquePeriodicWork(uniqueName, ExistingPeriodicWorkPolicy.KEEP, workRequest)
    }
  }

  var task: Task2? = null
  /**
   * Assigned in startWork before any other method runs; the load path and onStopped all reach it
   * through this field.
   */
  lateinit var completer: CallbackToFutureAdapter.Completer<Result>

  override fun startWork(): ListenableFuture<Result> {
    return CallbackToFutureAdapter.getFuture { completer ->
      this.completer = completer
      // Loading starts from a task posted to Clock, not inside the getFuture callback itself.
      Clock.getInstance().post {
        loadFromInputData()
      }
    }
  }

  private fun startWeatherLoad(locationId: String, requestId: String, clientItem: String) {
    val weatherRequest = AppContext.getInstance().getModel().locationManager.createWeatherRequest(locationId, requestId)
    // If a load for the same location, request and provider is already running, report success
    // instead of starting a second one.
    if (WeatherManager.isLoading(locationId, requestId, weatherRequest.providerId)) {
      completer.set(Result.success())
      return
    }

    // The request counts as background whenever no activity is active.
    weatherRequest.background = !AppContext.getInstance().hasActiveActivities()
    weatherRequest.clientItem = clientItem + "_w"
    val recordCache = WeatherManager.getCache()
    val cacheRecord = recordCache.getRecord(weatherRequest, false)
    var providerId = weatherRequest.providerId
    // When the request has no provider, the cached record's provider is used so that the
    // background-limit check below still applies.
    if (providerId == null && cacheRecord != null) {
      providerId = cacheRecord.providerId
    }

    // For a provider limited in background, while the notification controller is starting and the
    // screen is off, the download is held back by a delay in milliseconds taken from remote
    // config.
    if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId) && AppContext.getInstance().getNotificationController().isStarting()) {
      if (!DeviceUtils.isScreenOn(applicationContext)) {
        weatherRequest.downloadDelay = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
      }
    }

    val task = WeatherLoadTask(weatherRequest)
    this.task = task
    task.name += ", " + "from WeatherJobService"
    task.onFinishSignal.add(TaskFinishListener(task, this))
    task.start()
  }

  private fun awaitTaskCompletion(task: Task2) {
    Clock.getInstance().post {
      when {
        // Maps the task outcome to the future: cancelled cancels it, an error gives failure, and
        // anything else gives success.
        task.isCancelled -> completer.setCancelled()
        task.error != null -> completer.set(Result.failure())
        else -> completer.set(Result.success())
      }
    }
  }

  /**
   * Removes itself on the first event, so it completes the worker at most once; a cancelled task
   * returns without touching the completer.
   */
  internal class TaskFinishListener(val task: WeatherLoadTask, val worker: WeatherDownloadWorker) : EventListener<Event> {
    override fun onEvent(event: Event) {
      onTaskFinished(event)
    }

    fun onTaskFinished(event: Event) {
      task.onFinishSignal.remove(this)
      if (task.isCancelled) return

      worker.awaitTaskCompletion(task)
    }
  }

  fun loadFromInputData() {
    val inputData = params.inputData
    val locationId = inputData.getString("locationId") as String
    // A location missing from LocationInfoCollection cancels the future instead of loading.
    if (LocationInfoCollection.getOrNull(locationId) == null) {
      completer.setCancelled()
      return
    }

    val requestId = inputData.getString("requestId") as String
    val clientItem = inputData.getString("clientItem") as String
    val weatherManager = AppContext.getInstance().getModel().locationManager
    val weatherRequest = weatherManager.createWeatherRequest(locationId, requestId)
    val isHome = locationId == "#home"
    if (isHome && weatherManager.isGeoLocationEnabled) {
      weatherManager.findBestTransientWeatherRecord(requestId, object : WeatherCacheRecord.Callback {
        override fun run(record: WeatherCacheRecord?) {
          if (record != null && record.isUpdated()) {
            completer.set(Result.success())
            return
          }
          startWeatherLoad(locationId, requestId, clientItem)
        }
      })
    } else {
      // The cache is read with the same request that a load would use; an updated record means
      // nothing needs downloading.
      val recordCache = WeatherManager.getCache()
      val cacheRecord = recordCache.getRecord(weatherRequest, false)
      if (cacheRecord != null && cacheRecord.isUpdated()) {
        completer.set(Result.success())
      } else {
        startWeatherLoad(locationId, requestId, clientItem)
      }
    }
  }

  /**
   * Posted to Clock so the cancel runs in the same queue as the load steps; the task reference is
   * cleared afterwards.
   */
  override fun onStopped() {
    Clock.getInstance().post {
      val task = task ?: return@post
      if (task.isRunning) task.cancel()
      this.task = null
    }
  }
}
