package yo.lib.mp.model.weather

import log.Log2
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Loads the weather of a request from the weather server into the cache. A record that is still
 * up to date is not downloaded again, unless the user asked ([WeatherRequest.manual]). A failed
 * download keeps the weather loaded before and marks the record with the error.
 */
class WeatherLoadTask(val request: WeatherRequest) : TaskBase() {
    private var downloadTask: JsonDownloadTask? = null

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
        val cached = record
        if (!request.manual && cached != null && cached.isUpdated) {
            Log2.log("WeatherLoadTask, record is up to date, request=$request")
            return
        }
        val task = JsonDownloadTask(composeUrl(request))
        task.manual = request.manual
        downloadTask = task
        add(task)
    }

    override fun doChildFinish(childTask: Task2) {
        if (childTask !== downloadTask || childTask.isCancelled) return
        val record = WeatherManager.getCache().getRecord(request, true)
        val error = childTask.error
        if (error != null) {
            record.setError(error.toString())
            return
        }
        val json = downloadTask?.getJsonObject()
        if (json == null) {
            record.setError("json missing")
            return
        }
        record.setJson(json)
        isDownloaded = true
    }

    companion object {
        /**
         * The weather server's request: "weather?request=current&location=2643743" with the
         * provider and station when given, then the client's parameters.
         */
        @JvmStatic
        fun composeUrl(request: WeatherRequest): String {
            val b = StringBuilder(YoServer.getServerUrl())
            b.append("weather?request=").append(YoServer.encode(request.requestId))
            b.append("&location=").append(YoServer.encode(LocationId.stripGn(request.locationId)))
            request.providerId?.let { b.append("&provider=").append(YoServer.encode(it)) }
            request.stationId?.let { b.append("&station=").append(YoServer.encode(it)) }
            request.params?.forEach { (k, v) -> b.append('&').append(YoServer.encode(k)).append('=').append(YoServer.encode(v)) }
            request.clientItem?.let { b.append("&ci=").append(YoServer.encode(it)) }
            if (request.manual) b.append("&manual=1")
            if (request.background) b.append("&bg=1")
            b.append('&').append(YoServer.formatParams())
            return b.toString()
        }
    }
}
