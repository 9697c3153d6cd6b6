/*
 * Runs weather loads for one location id against local stub servers and checks what ends up in the
 * location's weather and in the cache records. Each test starts fresh stub servers and registers
 * location info for the id before it runs, and stops the servers afterwards. Location tests switch
 * on auto update, select the location and pump the main looper until data arrives. Task tests run
 * a WeatherLoadTask to its end with runToFinish, then inspect its record and the stub's request
 * count. A record's age is set by rewriting its downloadTime.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServers
import testutil.runToFinish
import testutil.startStubServers
import time.TimeUtils
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.weather.ForecastWeather
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
class WeatherLoadTaskTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubServers()
        // The tests refer to this registered id as gn:2950159.
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2950159","name":"Berlin","icao_id":"EDDB"}}"""))
    }

    @After
    fun tearDown() {
        stubs.stop()
    }

    /**
     * Pumps the Robolectric main looper every 10 ms until the condition holds or 10 seconds of
     * wall time pass. It then asserts the condition, so a timeout fails the test instead of
     * hanging it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun locationLoadsCurrentWeatherAndForecastWithAutoUpdate() {
        val location = Location(LocationManager(), "test")
        // Auto update is switched on for both parts before the location is selected.
        location.weather.current.setAutoUpdate(true)
        location.weather.forecast.setAutoUpdate(true)
        location.select("gn:2950159")
        waitFor { location.weather.current.weather.have && location.weather.forecast.have() }

        val current = location.weather.current.weather
        assertEquals("stub", current.providerId)
        assertFalse(current.temperature.value.isNaN())
        assertFalse(current.isExpired)
        val interval = location.weather.forecast.findForecastIntervalForGmt(TimeUtils.now())
        assertNotNull(interval)
        assertFalse(interval!!.weather.temperature.value.isNaN())
        location.dispose()
    }

    @Test
    fun shownWeatherReloadsByItselfWhenStale() {
        val location = Location(LocationManager(), "test")
        location.weather.current.setAutoUpdate(true)
        location.select("gn:2950159")
        waitFor { location.weather.current.weather.have }
        val record = location.weather.current.getRecord()!!
        val count = stubs.requestCount

        // A downloadTime 20 minutes back makes the record due for a reload. Idling the looper
        // through 61 seconds of fake time lets the auto update act, and that must cost exactly one
        // more request to the stub.
        record.setJson(JsonObject(mapOf("downloadTime" to JsonPrimitive(TimeUtils.formatTime(TimeUtils.now() - 20 * 60000L)))))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        waitFor { record.isUpdated }
        assertEquals(count + 1, stubs.requestCount)
        location.dispose()
    }

    @Test
    fun freshRecordIsNotDownloadedAgainUntilStale() {
        // asked by the user: downloaded whatever the cache holds
        val request = WeatherRequest("gn:2950159", "current", null).apply { manual = true }
        val first = WeatherLoadTask(request)
        runToFinish(first)
        assertTrue(first.isSuccess && first.isDownloaded)
        val record = first.record as CurrentWeatherRecord
        assertTrue(record.isUpdated)
        val temperature = record.weather.temperature.value
        // The stub's request count after the first download, used to show that the second load
        // asked nothing.
        val count = stubs.requestCount

        // the cached record is up to date: no download
        val second = WeatherLoadTask(WeatherRequest("gn:2950159", "current", null))
        runToFinish(second)
        assertTrue(second.isSuccess)
        assertFalse(second.isDownloaded)
        assertEquals(count, stubs.requestCount)

        // a record downloaded 20 minutes ago is due: loaded again
        record.setJson(JsonObject(mapOf("downloadTime" to JsonPrimitive(TimeUtils.formatTime(TimeUtils.now() - 20 * 60000L)))))
        // At 20 minutes old the record is no longer up to date, so the next load must download.
        assertFalse(record.isUpdated)
        val third = WeatherLoadTask(WeatherRequest("gn:2950159", "current", null))
        runToFinish(third)
        assertTrue(third.isDownloaded)
        assertTrue(record.isUpdated)
        // the same place and time give the same weather
        assertEquals(temperature, record.weather.temperature.value, 0.2f)
    }

    @Test
    fun forecastIsReadIntoIntervals() {
        // A forecast load with no provider given; its record is read into a ForecastWeather so the
        // intervals can be checked.
        val task = WeatherLoadTask(WeatherRequest("gn:2950159", "forecast", null))
        runToFinish(task)
        val forecast = ForecastWeather()
        forecast.reflectRecord(task.record)
        // 40 intervals of 3 hours each, 120 hours in all, with the first one covering now.
        assertEquals(40, forecast.forecastIntervals.size)
        val first = forecast.forecastIntervals[0]
        assertEquals(3 * 3600000L, first.end - first.start)
        assertTrue(first.start <= TimeUtils.now() && TimeUtils.now() < first.end)
    }

    @Test
    fun failedReloadKeepsTheWeatherLoadedBefore() {
        val request = WeatherRequest("gn:2950159", "current", null)
        runToFinish(WeatherLoadTask(request))
        // With the servers stopped, the manual reload must fail. The record still keeps the
        // weather from the first load, is not up to date and carries an error.
        stubs.stop()
        val retry = WeatherLoadTask(WeatherRequest("gn:2950159", "current", null).apply { manual = true })
        runToFinish(retry)
        assertFalse(retry.isSuccess)
        val record = retry.record!!
        assertTrue(record.isWeatherLoaded)
        assertFalse(record.isUpdated)
        assertNotNull(record.error)
    }
}
