/*
 * Checks how the model's weather controller limits and overrides the weather shown for a chosen
 * moment. Each model gets current weather of 10 and a single forecast interval of 22 covering one
 * whole GMT day, a given number of days from today. The moment is set to noon of that day. After
 * the first apply, setLimitedDaysCount and setDebugWeather change the model's weather at once,
 * with no further apply.
 */
package yo.lib.mp.model.location.moment

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.registerMainThread
import time.TimeUtils
import yo.lib.mp.model.weather.MomentWeather
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MomentWeatherControllerTest {
    @Before
    fun setUp() {
        registerMainThread()
    }

    private fun modelWithForecastIn(days: Long): MomentModel {
        val model = MomentModel(placeLocation("2648110", "51.48", "0.0", "0:00"), "test")
        val weather = model.location.weather
        weather.current.weather.reflectJson(Json.parseToJsonElement("""{"temperature":{"value":"10"}}""") as JsonObject, "current")
        // Today's GMT start plus days × 86,400,000 ms. With days = 3 the interval covers the day
        // three days ahead, and the moment lands at 12:00 of that day.
        val start = TimeUtils.startOfDay(TimeUtils.getNowGmt()) + days * 86400000L
        val finish = start + 86400000L
        weather.forecast.reflectJson(Json.parseToJsonElement(
            """{"intervals":{"finish":"${Instant.ofEpochMilli(finish)}","interval":[
              {"start":"${Instant.ofEpochMilli(start)}","temperature":{"value":"22"}}]}}"""
        ) as JsonObject)
        model.moment.setLocalTime(start + 12 * 3600000L)
        return model
    }

    @Test
    fun forecastBeyondTheLimitedDaysShowsTheCurrentWeather() {
        val model = modelWithForecastIn(3)
        model.apply()
        assertEquals(22f, model.weather.temperature.value, 0f)

        // A 2-day limit leaves the day three days ahead outside it, so the current 10 is shown. A
        // 4-day limit brings the forecast's 22 back.
        model.weatherController.setLimitedDaysCount(2)
        assertEquals(10f, model.weather.temperature.value, 0f)

        model.weatherController.setLimitedDaysCount(4)
        assertEquals(22f, model.weather.temperature.value, 0f)
        model.dispose()
    }

    @Test
    fun debugWeatherAndSeasonReplaceTheLocationsUntilCleared() {
        val model = modelWithForecastIn(0)
        val debug = MomentWeather()
        debug.reflectJson(Json.parseToJsonElement("""{"temperature":{"value":"-5"}}""") as JsonObject, "current")
        model.weatherController.setDebugWeather(debug)
        model.day.setDebugSeasonId("winter")
        model.apply()
        assertEquals(-5f, model.weather.temperature.value, 0f)
        assertEquals("winter", model.day.seasonId)

        // With the debug weather cleared, today's noon moment shows the forecast's 22 again.
        model.weatherController.setDebugWeather(null)
        assertEquals(22f, model.weather.temperature.value, 0f)
        model.dispose()
    }
}
