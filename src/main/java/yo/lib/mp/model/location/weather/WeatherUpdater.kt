package yo.lib.mp.model.location.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import timer.DelayTimer
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Keeps one kind of weather ("current" or "forecast") of a location: it shows the cached record
 * of [request] and, while auto-update is on, loads the weather when the record is missing or due
 * for an update. The owner of the location sets [loadTaskFactory].
 */
abstract class WeatherUpdater(val requestId: String) {
    var request: WeatherRequest? = null
        private set

    var isAutoUpdate = false
        private set

    /**
     * Shown weather may be older than usual before it counts as expired (notifications).
     */
    @JvmField
    var presentationSafeExpirationAge = false

    /**
     * Creates the task that loads the weather of a request into the cache.
     */
    var loadTaskFactory: ((WeatherRequest) -> Task2)? = null

    var loadTask: Task2? = null
        private set

    /**
     * Loads for a client in the background (the ongoing notification, a widget), which keeps to
     * the retry intervals after failed loads.
     */
    @JvmField
    var background = false

    /**
     * After the n-th failed load in a row, the next auto-update load waits the n-th interval (ms);
     * the last one repeats. Null: a failed load is tried again at the next check.
     */
    private var serverRetryIntervals: LongArray? = null
    private var failureCount = 0
    private var lastFailureGmt = 0L

    fun setServerRetryIntervals(value: LongArray?) {
        serverRetryIntervals = value
    }

    /**
     * A download that falls due waits this long (ms) before it starts; 0 starts it at once.
     */
    private var downloadDelay = 0L
    private var dueSinceGmt = 0L

    fun setDownloadDelay(value: Long) {
        if (downloadDelay == value) return
        downloadDelay = value
        update()
    }

    /** The provider that gave the weather shown; null while there is none. */
    val lastResponseProviderId: String?
        get() = getRecord()?.providerId

    protected abstract fun reflectRecord(record: WeatherCacheRecord?)

    fun getRecord(): WeatherCacheRecord? {
        val r = request ?: return null
        return WeatherManager.getCache().getRecord(r, false)
    }

    /** The provider that [createRequest] asks for in place of the request's own; null keeps it. */
    var mainProviderId: String? = null

    /** A new request for this weather of the selected location, from [mainProviderId] when set. */
    fun createRequest(): WeatherRequest {
        val r = checkNotNull(request) { "No location selected" }
        return WeatherRequest(r.locationId, r.requestId, mainProviderId ?: r.providerId)
    }

    fun setRequest(value: WeatherRequest?) {
        cancelLoad()
        request = value
        if (value != null) {
            WeatherManager.onWeatherTaskFinish.add(onWeatherTaskFinish)
        } else {
            WeatherManager.onWeatherTaskFinish.remove(onWeatherTaskFinish)
        }
        reflect()
        update()
    }

    private var reflectedRecord: WeatherCacheRecord? = null
    private var reflectedTime: Long? = null
    private var reflectedError: String? = null

    private fun reflect() {
        val record = getRecord()
        reflectedRecord = record
        reflectedTime = record?.downloadTime
        reflectedError = record?.error
        reflectRecord(record)
    }

    /**
     * Any weather load may have changed the record, e.g. one that another screen started.
     */
    private val onWeatherTaskFinish = EventListener<Event> { reflectIfChanged() }

    /** Told once a load's new record is shown, so that the location's moment models read it. */
    @JvmField
    val onRecordChange = Signal<Any?>()

    /**
     * The thread that the owner reads this weather on (a window's GL thread): a finished load's
     * record is read in there, not beside its reads. Null: where the load finishes.
     */
    var threadController: ThreadController? = null

    private fun reflectIfChanged() {
        val thread = threadController
        if (thread != null && !thread.isCurrentThread()) {
            thread.post { reflectIfChanged() }
            return
        }
        val record = getRecord()
        if (record === reflectedRecord && record?.downloadTime == reflectedTime && record?.error == reflectedError) return
        reflect()
        onRecordChange.fire()
    }

    /**
     * While auto-update is on, the record is checked each minute and loaded again when it is due.
     */
    private var liveTimer: DelayTimer? = null

    private val onLiveTick = EventListener<Event> { update() }

    fun setAutoUpdate(value: Boolean) {
        if (isAutoUpdate == value) return
        isAutoUpdate = value
        if (value) {
            val timer = liveTimer ?: DelayTimer(LIVE_CHECK_INTERVAL_MS).also {
                it.onTick.add(onLiveTick)
                liveTimer = it
            }
            timer.start()
            update()
        } else {
            liveTimer?.stop()
            cancelLoad()
        }
    }

    /**
     * Starts a load when auto-update is on and the record is missing or due for an update.
     */
    fun update() {
        if (!isAutoUpdate || loadTask != null) return
        val r = request ?: return
        val record = getRecord()
        if (record != null && record.isUpdated) {
            dueSinceGmt = 0L
            return
        }
        val now = time.TimeUtils.now()
        if (dueSinceGmt == 0L) dueSinceGmt = now
        if (now - dueSinceGmt < downloadDelay) return
        if (isRetryWaiting(now)) return
        load(r)
    }

    private fun isRetryWaiting(now: Long): Boolean {
        val intervals = serverRetryIntervals ?: return false
        if (failureCount == 0 || intervals.isEmpty()) return false
        val wait = intervals[minOf(failureCount, intervals.size) - 1]
        return now - lastFailureGmt < wait
    }

    /**
     * Loads now, whatever the state of the record.
     */
    fun load(r: WeatherRequest) {
        // The download starts on the main thread, also when a window's GL thread changed the
        // location (a new home reaches its locations there).
        val main = core.Clock.mainThread()
        if (!main.isCurrentThread()) {
            val current = request
            main.post { if (request === current) load(r) }
            return
        }
        cancelLoad()
        val factory = loadTaskFactory ?: return
        val task = factory(r)
        task.onFinishSignal.add(onLoadFinish)
        loadTask = task
        task.start()
    }

    /** When the weather shown was downloaded; 0 while none was. */
    val downloadGmt: Long
        get() = getRecord()?.downloadTime ?: 0L

    /**
     * Downloads the weather again unless it is younger than [minAgeMs]; [force] loads whatever
     * its age, and a [manual] request (the user's) replaces a load already running and is not
     * served from the cache.
     */
    fun loadWeather(manual: Boolean, minAgeMs: Long, force: Boolean) {
        val r = request ?: return
        if (loadTask != null && !manual) return
        val downloaded = getRecord()?.downloadTime
        if (!force && downloaded != null && time.TimeUtils.now() - downloaded < minAgeMs) return
        if (!manual) {
            load(r)
            return
        }
        // The user asked: downloaded even while the cached weather is up to date.
        val asked = WeatherRequest(r.locationId, r.requestId, r.providerId)
        asked.manual = true
        asked.clientItem = r.clientItem
        asked.stationId = r.stationId
        asked.params = r.params
        load(asked)
    }

    /** Loads the weather unless a load runs already or the record is younger than a minute. */
    fun request() = loadWeather(false, 60_000L, false)

    /** Loads the weather again now, e.g. after its source was changed. */
    fun refresh() = loadWeather(true, 0L, true)

    private fun cancelLoad() {
        val task = loadTask ?: return
        loadTask = null
        task.onFinishSignal.remove(onLoadFinish)
        // The load runs on the main thread (see load), and is cancelled there.
        val main = core.Clock.mainThread()
        if (main.isCurrentThread()) task.cancel() else main.post { task.cancel() }
    }

    companion object {
        const val LIVE_CHECK_INTERVAL_MS = 60000L

        /** Retry waits of a background current-weather client: 1, 5, 15, then every 30 minutes. */
        @JvmField
        val LONG_CURRENT_RETRY_INTERVALS = longArrayOf(60000L, 300000L, 900000L, 1800000L)

        /** Retry waits of a background forecast client: 5, 15, then every 60 minutes. */
        @JvmField
        val LONG_FORECAST_RETRY_INTERVALS = longArrayOf(300000L, 900000L, 3600000L)
    }

    private val onLoadFinish = EventListener<Event> { e ->
        val task = (e as TaskEvent).task
        if (task !== loadTask) return@EventListener
        loadTask = null
        if (getRecord()?.error != null) {
            failureCount++
            lastFailureGmt = time.TimeUtils.now()
        } else {
            failureCount = 0
            dueSinceGmt = 0L
        }
        reflectIfChanged()
    }
}
