/*
 * Keeps WorkManager's weather download jobs in line with what currently shows weather: the ongoing
 * notification, the wallpaper and the widgets. Each listener registered in start reruns
 * updateWork. That method builds a map of wanted location and request pairs, cancels tagged work
 * outside that map, and enqueues the wanted pairs through WeatherDownloadWorker's scheduler. The
 * remote-config listener also sets enabled, and while it is false updateWork only cancels running
 * jobs; isHomeIncluded and isForecastIncluded are rebuilt on every pass.
 */
package yo.host.work

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.device.DeviceUtils
import app.host.startup.AppContext
import app.bridge.ErrorReporter
import log.Log2
import java.util.UUID
import core.Logger
import rs.lib.mp.event.EventListener
import notification.NotificationOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection

class WeatherJobController {
  private val notificationListener : EventListener<Any?> = EventListener {
    Logger.info("onOngoingNotificationSwitch(), b=" + AppContext.getInstance().getNotificationController().isStarting())
    updateWork()
  }

  private val wallpaperListener: EventListener<Any?> = EventListener {
    Logger.info("onWallpaperInstalledSwitch(), b=" + AppContext.getInstance().isWallpaperInstalled())
    updateWork()
  }

  private val widgetListener: EventListener<Any?> = EventListener {
    Logger.info("onWidgetInfosChange()")
    updateWork()
  }

  private val remoteConfigListener : EventListener<Any?> = EventListener {
    val disableOnAggressiveDownload = (YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
    // Disabled only when aggressive background download is allowed and the remote flag asks to
    // disable in that case.
    enabled = !disableOnAggressiveDownload
    updateWork()
  }

  private val optionsListener: EventListener<Any?> = EventListener {
    updateWork()
  }

  // Set by updateWork() when the home location gets a scheduled download.
  var isHomeIncluded: Boolean = false
    private set
  // Set by updateWork() when the home location gets a scheduled forecast download.
  var isForecastIncluded: Boolean = false
    private set
  private var enabled: Boolean = true

  /**
   * uniqueName uses the same "location/request" form as the keys built in the widget loop, so the
   * entries for the notification or wallpaper and for widgets share map slots.
   */
  private class WorkKey(val locationId: String, val requestId: String, val clientItem: String) {
    val uniqueName: String
      get() = locationId + "/" + requestId
  }

  private fun updateWork() {
    val workManager = WorkManager.getInstance(AppContext.getInstance().getContext())
    val weatherManager = AppContext.getInstance().getModel().locationManager
    // Fetched before the enabled check; each get() on these futures blocks the calling thread
    // until WorkManager answers.
    val jobListenableFuture = workManager.getWorkInfosByTag("weather_download")
    if (!enabled) {
      val infos = jobListenableFuture.get()
      for (info in infos) {
        // Only RUNNING work is cancelled here; enqueued periodic work stays scheduled.
        if (info.state == WorkInfo.State.RUNNING) workManager.cancelWorkById(info.id)
      }
      return
    }

    val appModel = AppContext.getInstance().getModel()
    val map = HashMap<String, WorkKey>()
    val notification = AppContext.getInstance().getNotificationController().isStarting()
    val wallpaper = AppContext.getInstance().isWallpaperInstalled()

    isHomeIncluded = false
    isForecastIncluded = false
    if (notification || wallpaper) {
      // The wallpaper takes precedence when both are on; the else branch cannot be reached inside
      // this if.
      val clientItem = when {
        wallpaper -> "wallpaper"
        notification -> "notification"
        else -> throw IllegalStateException("Unexpected clientItem")
      }
      isHomeIncluded = true
      val currentKey = WorkKey(weatherManager.resolveHomeId(), "current", clientItem)
      map[currentKey.uniqueName] = currentKey
      if (NotificationOptions.isForecastEnabled) {
        isForecastIncluded = true
        val forecastKey = WorkKey(weatherManager.resolveHomeId(), "forecast", clientItem)
        map[forecastKey.uniqueName] = forecastKey
      }
    }

    val homeId = "#home"
    val widgetEntries = appModel.getWidgetManager().getInfos()
    for (widget in widgetEntries) {
      val isHome = homeId == widget.locationId
      // The home check compares the raw widget location id, before normalizeId and resolveId.
      if (isHome) isHomeIncluded = true
      val id = weatherManager.resolveId(LocationId.normalizeId(widget.locationId))
      checkNotNull(id)
      val currentKey = id + "/" + "current"
      // The elvis keeps a key that already exists, so the notification or wallpaper client item
      // wins over "widget", and several widgets on one location produce a single entry.
      map[currentKey] = map[currentKey] ?: WorkKey(id, "current", "widget")
      val weatherStyle = widget.style
      // Only widget styles 3 and 6 add a forecast download.
      if (weatherStyle != 3 && weatherStyle != 6) continue
      if (isHome) isForecastIncluded = true
      val forecastKey = id + "/" + "forecast"
      map[forecastKey] = map[forecastKey] ?: WorkKey(id, "forecast", "widget")
    }

    // Collects the ids of existing work under each wanted unique name, so that work is not
    // cancelled below.
    val set = LinkedHashSet<UUID>()
    for ((_, value) in map) {
      val uniqueName = WeatherDownloadWorker.WeatherDownloadScheduler.uniqueWorkName(value.locationId, value.requestId)
      val listenableFuture = workManager.getWorkInfosForUniqueWork(uniqueName)
      val infos = listenableFuture.get()
      for (info in infos) {
        val uuid = info.id
        set.add(uuid)
      }
    }

    val jobInfos = jobListenableFuture.get()
    for (info in jobInfos) {
      if (info.id in set) continue
      // Tagged work that is not wanted and not finished is cancelled; removing the only widget for
      // a location drops its "current" key, so that location's work is cancelled here.
      if (info.state.isFinished) continue

      workManager.cancelWorkById(info.id)
      Log2.debug("work cancelled " + info)
    }

    // Downloads are enqueued only on Lollipop or later; on older devices a pass only cancels.
    if (DeviceUtils.isLollipopOrLater) {
      for ((_, value) in map) {
        val info = LocationInfoCollection.getOrNull(value.locationId)
        if (info == null) {
          ErrorReporter.Debug.setExtra("locationId", value.locationId)
          ErrorReporter.Debug.setExtra("clientItem", value.clientItem)
          ErrorReporter.Debug.setExtra("requestId", value.requestId)
          // A location missing from LocationInfoCollection is reported with its key fields and
          // skipped rather than enqueued.
          ErrorReporter.Debug.report(IllegalStateException("info not found, background download skipped"))
          continue
        }
        WeatherDownloadWorker.WeatherDownloadScheduler.enqueueWeatherDownload(value.locationId, value.requestId, value.clientItem)
      }
    }
  }

  /**
   * One pass runs before the listeners are added, so the jobs match the current state even if no
   * event ever fires.
   */
  fun start() {
    updateWork()
    val model = AppContext.getInstance().getModel()
    AppContext.getInstance().getNotificationController().events.add(notificationListener)
    AppContext.getInstance().onWallpaperSwitch.add(wallpaperListener)
    model.getWidgetManager().onChange.add(widgetListener)
    YoModel.remoteConfig.onChange.add(remoteConfigListener)
    YoModel.options.onChange.add(optionsListener)
  }
}
