package yo.lib.mp.model.weather

import log.Log2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Loads the weather of a request from the weather server into the cache. A record that is still
 * up to date is not downloaded again, unless the user asked ([WeatherRequest.manual]). A failed
 * download keeps the weather loaded before and marks the record with the error. Each finish is
 * told through [WeatherManager.onWeatherTaskFinish].
 */
class WeatherLoadTask(val request: WeatherRequest) : TaskBase() {
    /**
     * The download, null when the cached record was up to date.
     */
    var downloadTask: WeatherDownloadTask? = null
        private set

    /**
     * False when the cached record was up to date and nothing was downloaded.
     */
    var isDownloaded = false
        private set

    init {
        name = "WeatherLoadTask, $request"
    }

    val record: WeatherCacheRecord?
        get() = WeatherManager.getCache().getRecord(request, false)

    override fun doInit() {
        WeatherManager.onLoadStart(this)
        val cached = record
        if (!request.manual && cached != null && cached.isUpdated) {
            Log2.log("WeatherLoadTask, record is up to date, request=$request")
            return
        }
        val task = WeatherDownloadTask(request)
        downloadTask = task
        add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        val task = downloadTask
        if (childTask !== task || childTask.isCancelled) return
        val record = WeatherManager.getCache().getRecord(request, true)
        val error = childTask.error
        if (error != null) {
            record.setError(error.toString())
            return
        }
        val json = task.getJsonObject()
        if (json == null) {
            record.setError("json missing")
            return
        }
        record.setJson(json)
        isDownloaded = true
    }

    override fun doFinish(e: TaskEvent) {
        WeatherManager.onLoadFinish(this)
        WeatherManager.onWeatherTaskFinish.dispatch(e)
    }
}
