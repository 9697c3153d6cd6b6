/*
 * Starts current-weather loads for locations and reports their outcome from the weather cache.
 * loadWeather keeps one WeatherLoadTask per location id in loadingTasks and submits it to a shared
 * queue created with a limit of 3. When a still-tracked task finishes, loadSignal dispatches its
 * location id. getWeather, hasLoadError and isLoading answer from the tracked task and the cached
 * record, while cancelLoad, pruneTasks and dispose drop entries.
 */
package app.weather

import setup.Initializer
import time.TimeUtils
import app.bridge.BuildFlags
import log.Log2
import astro.time.SolarCalculator
import rs.lib.mp.event.Signal
import rs.lib.mp.task.LimitedTaskQueue
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherLoadController {
    val loadSignal = Signal()

    /**
     * An entry stays after its task finishes until cancelLoad, pruneTasks or dispose removes it,
     * and while it stays, loadWeather for that id does nothing.
     */
    private val loadingTasks = HashMap<String, WeatherLoadTask>()
    private val iconPicker = WeatherIconPicker()
    private val positionCalculator by lazy { SolarCalculator() }
    /**
     * Set only while a started queue runs; taskFinishHandler clears it so the next loadWeather
     * builds a new queue.
     */
    private var currentTask: LimitedTaskQueue? = null

    private val locationManager: LocationManager get() = YoModel.locationManager

    /**
     * Looks up the cache with the same kind of current request that loadWeather sends.
     */
    private fun findCachedRecord (locationId: String): WeatherCacheRecord? {
        val request = locationManager.createWeatherRequest(locationId, "current")
        return WeatherManager.getCache().getRecord(request, false)
    }

    private val taskFinishHandler: (rs.lib.mp.event.Event) -> Unit = handler@{
        Initializer.checkThread()
        currentTask = null
    }

    /**
     * Night means the sun's altitude is below the horizon at that time and place; the lazy
     * calculator is shared and its time is overwritten on each call.
     */
    private fun isNight(timeMs: Long, info: LocationInfo): Boolean {
        val calculator = positionCalculator
        calculator.time = timeMs
        val sunPosition = calculator.getSunPosition(info.earthPosition)
        return sunPosition.altitude < 0.0
    }

    private fun onTaskFinished (task: WeatherLoadTask) {
        Initializer.checkThread()
        val locationId = task.request.locationId
        val success = task.isSuccess
        // Only location ids still tracked in loadingTasks are dispatched.
        if (!loadingTasks.contains(locationId)) return
        loadSignal.dispatch(locationId)
    }

    fun dispose() {
        loadSignal.clear2()
        for (task in loadingTasks.values) {
            task.onFinishSignal.removeLambda (weatherLoadedHandler)
        }
        loadingTasks.clear()
        currentTask?.let {
            it.onFinishSignal.removeLambda(taskFinishHandler)
            currentTask = null
        }
    }

    fun getWeather(locationId: String): Weather? {
        Initializer.checkThread()
        val record = findCachedRecord(locationId) ?: return null
        // Returns null until weather is loaded or when the location has no LocationInfo; the icon
        // depends on whether it is night now.
        if (!record.isWeatherLoaded) return null
        val currentRecord = record as CurrentWeatherRecord
        val weather = currentRecord.weather
        val temperature = WeatherUtil.formatTemperature(weather, false);
        val info = LocationInfoCollection.getOrNull(locationId) ?: return null
        val isNight = isNight(TimeUtils.now(), info)
        val iconIndex = iconPicker.pickForDayTime(weather, isNight)
        return Weather(temperature, iconIndex, currentRecord.isUpdated)
    }

    fun hasLoadError(locationId: String): Boolean {
        Initializer.checkThread()
        val task = loadingTasks[locationId] ?: return false
        // A finished failed task counts as an error; otherwise, even while the task runs, an error
        // or missing weather in the cache record also counts.
        if (task.isFinished && !task.isSuccess) {
            return true
        }
        val record = findCachedRecord(locationId) ?: return false
        return record.error != null || !record.isWeatherLoaded
    }

    fun isLoading(locationId: String): Boolean {
        Initializer.checkThread()
        val task = loadingTasks[locationId] ?: return false
        return !task.isFinished
    }

    fun loadWeather(locationId: String) {
        Initializer.checkThread()
        if (BuildFlags.isDebug) {
            // Debug builds throw on a repeated id; other builds ignore the call.
            if (loadingTasks.containsKey(locationId)) {
                throw IllegalStateException("Already loaded")
            }
        }
        if (loadingTasks.containsKey(locationId)) return
        Log2.log("WeatherLoadController", "loadWeather: $locationId")
        val request = locationManager.createWeatherRequest(locationId, "current")
        request.manual = true
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.addOnceLambda(weatherLoadedHandler)

        loadingTasks[locationId] = task
        // A running queue takes the task as it is; otherwise a fresh queue is built, hooked to
        // taskFinishHandler and started.
        var queue = this.currentTask
        if (queue == null) {
            // create empty queue not started
            queue = LimitedTaskQueue(3)
            queue.name = "LocationSearch.WeatherLoadTask"
        }
        queue.submit(task)
        if (!queue.isStarted) {
            queue.onFinishSignal.addLambda(taskFinishHandler)
            this.currentTask = queue
            queue.start()
        }
    }

    /**
     * Fires once per task, since it is added with addOnceLambda, and passes the finished
     * WeatherLoadTask on to onTaskFinished.
     */
    private val weatherLoadedHandler: (rs.lib.mp.event.Event) -> Unit = handler@{ e ->
        check(e is TaskEvent)
        val task = checkNotNull(e.task)
        onTaskFinished(task as WeatherLoadTask)
    }

    fun cancelLoad(locationId: String) {
        Initializer.checkThread()
        val task = loadingTasks[locationId] ?: return
        // After this, loadSignal is not dispatched for the task, and isLoading and hasLoadError
        // return false for the id.
        task.onFinishSignal.removeLambda(weatherLoadedHandler)
        loadingTasks.remove(locationId)
    }

    fun pruneTasks() {
        // collect keys snapshot
        val keys = loadingTasks.keys.toList()
        for (key in keys) {
            val task = loadingTasks[key] ?: continue
            // Running tasks stay; a finished task is kept only if it has no load error and its
            // cache record is updated.
            if (!task.isFinished) continue
            if (hasLoadError(key)) {
                // remove errored task
                loadingTasks.remove(key)
                continue
            }
            val record = findCachedRecord(key)
            if (record == null || !record.isUpdated) {
                // no updated record, remove the task
                loadingTasks.remove(key)
                continue
            }
        }
    }
}
