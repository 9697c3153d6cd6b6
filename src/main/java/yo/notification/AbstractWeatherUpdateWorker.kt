/*
 * Base WorkManager worker that refreshes a location's current weather and forecast and turns the
 * outcome into a worker result. startWork first lets the subclass prepare through doOnStartWork
 * and setLocation. It then posts checkWeather to the app's work checker, handing over the future's
 * completer. checkWeather either cancels the future when shouldCheckWeather refuses, or runs two
 * weather load tasks and completes with success or retry. Whatever ends the future, a main-thread
 * listener stops unfinished loading and passes the future to onWorkFinished.
 */
package yo.notification

import app.host.startup.AppContext
import core.Logger
import util.Check
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.bridge.Callback2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskBase
import yo.host.worker.MainThreadExecutor
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest

abstract class AbstractWeatherUpdateWorker(private val myLogTag: String, appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {
    /**
     * Set inside the posted callback just before checkWeather runs; checkWeather and the finish
     * listener both rely on it being initialized by then.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result>
    private var location: Location? = null
    /**
     * Group holding both load tasks while they run; cancelAndFinish reads it to stop loading that
     * outlives the future.
     */
    private var loadTasks: TaskBase? = null

    protected abstract fun doOnStartWork()

    protected abstract fun onWorkFinished(future: ListenableFuture<*>)

    open protected fun shouldCheckWeather(): Boolean {
        return true
    }

    protected fun setLocation(location: Location?) {
        this.location = location
    }

    override fun startWork(): ListenableFuture<Result> {
        this.doOnStartWork()
        // A missing "reason" input falls back to "Unknown", which is used only for the log line.
        val reason = inputData.getString("reason") ?: "Unknown"
        Logger.formatInfo(this.myLogTag, "startWork: reason=%s", reason)
        val worker = this
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            scheduleCheck(worker, completer)
        }
        // Runs once the future is done for any cause: set by the finish listener, cancelled
        // because shouldCheckWeather refused, or cancelled from outside.
        future.addListener({ cancelAndFinish(worker, future) }, MainThreadExecutor.getInstance())
        return future
    }

    private fun checkWeather() {
        Logger.debug(this.myLogTag, "checkWeather")
        Check.isNull(this.loadTasks, "Ouch!")

        // A refusal cancels the future instead of setting a result, so onWorkFinished sees
        // isCancelled as true.
        if (!this.shouldCheckWeather()) {
            this.myCompleter.setCancelled()
            return
        }

        Check.notNull(this.location, "Location null")
        val location = this.location ?: return
        val weather = location.weather
        val weatherData = weather.current
        val weatherForecastModel = weather.forecast
        // send load weather request
        var request = WeatherRequest(checkNotNull(location.resolvedId), weatherData.requestId, null)
        request.manual = false
        val currentWeatherLoadTask = WeatherLoadTask(request)

        request = WeatherRequest(checkNotNull(location.resolvedId), weatherForecastModel.requestId, null)
        request.manual = false
        val weatherForecastLoadTask = WeatherLoadTask(request)
        val tasks = TaskBase()
        // Both loads go into one TaskBase with the same "successive" argument, so a single finish
        // signal covers current weather and forecast together.
        tasks.add(currentWeatherLoadTask, false, "successive")
        tasks.add(weatherForecastLoadTask, false, "successive")
        loadTasks = tasks
        tasks.onFinishSignal.addListener(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                var result: Result = Result.success()
                // Any failed load in the group turns the whole run into retry, so WorkManager
                // reschedules the work.
                if (!tasks.isSuccess) {
                    result = Result.retry()
                }
                myCompleter.set(result)
            }
        })
        tasks.start()
    }

    companion object {

        private fun scheduleCheck(
            worker: AbstractWeatherUpdateWorker,
            completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
        ) =
            AppContext.getInstance().workChecker.post(Callback2 {
                worker.myCompleter = completer
                worker.checkWeather()
            }
            )

        // Stops weather loading that is still running when the work ends
        private fun cancelAndFinish(worker: AbstractWeatherUpdateWorker, future: ListenableFuture<*>) {
            val tasks = worker.loadTasks
            // Clearing the finish listeners first keeps the cancelled group from reaching
            // myCompleter.set after the future has already ended.
            if (tasks != null && !tasks.isFinished) {
                tasks.onFinishSignal.clear()
                tasks.cancel()
                worker.loadTasks = null
            }
            worker.onWorkFinished(future)
        }
    }

}
