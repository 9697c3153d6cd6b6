/*
 * Runs the weather cache purge work end to end on a WorkManager built for this test and checks
 * which cache records survive it. Two records are stored with downloadTime stamps 48 hours and one
 * hour old, and the purge is enqueued. The main looper is then pumped until the old record is gone
 * or ten seconds pass. The @After hook clears the WorkManager delegate.
 */
package yo.host.worker

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import core.AppContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.registerMainThread
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

@RunWith(RobolectricTestRunner::class)
class WeatherCachePurgeWorkerTest {
    /**
     * Builds a weather JSON holding only downloadTime, the one field whose age this test varies.
     */
    private fun weatherDownloadedAt(time: Long) =
        JsonObject(mapOf("downloadTime" to JsonPrimitive(TimeUtils.formatTime(time))))

    /** The test's own WorkManager is dropped after it, so other tests get the process's one. */
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun thePurgeWorkRemovesExpiredWeatherAndKeepsFreshWeather() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.attach(app)
        registerMainThread()
        // MainThreadExecutor is bound to the main looper, which the wait loop below idles so that
        // anything posted to it can run.
        MainThreadExecutor.init(Handler(Looper.getMainLooper()))
        // A WorkManager of this test's own, as work-testing makes one. Robolectric's application
        // info names no process: it is named, so that WorkManager runs the work in this one.
        val config = Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))

        val cache = WeatherManager.getCache()
        val oldRequest = WeatherRequest("old-place", "forecast", null)
        val freshRequest = WeatherRequest("fresh-place", "forecast", null)
        val hour = 3600000L
        // The 48-hour-old record is the one expected to be purged. The one-hour-old record is
        // expected to stay.
        cache.getRecord(oldRequest, true).setJson(weatherDownloadedAt(TimeUtils.now() - 48 * hour))
        // The fresh record is kept so that assertSame can show the same object survived, not a
        // reloaded one.
        val fresh = cache.getRecord(freshRequest, true)
        fresh.setJson(weatherDownloadedAt(TimeUtils.now() - hour))

        WeatherCachePurgeWorker.enqueue(app)
        // The wait is capped at 10 s. Each pass idles the main looper and sleeps 20 ms so
        // WorkManager's own threads can progress.
        val deadline = System.currentTimeMillis() + 10000
        while (cache.getRecord(oldRequest, false) != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertNull(cache.getRecord(oldRequest, false))
        assertSame(fresh, cache.getRecord(freshRequest, false))
        // Cancels the unique "weather_cache" work so it does not linger after the test.
        WorkManager.getInstance(app).cancelUniqueWork("weather_cache")
    }
}
