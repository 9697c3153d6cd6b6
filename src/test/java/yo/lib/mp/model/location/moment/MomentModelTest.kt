/*
 * Checks how a MomentModel built on a test place location picks its weather, pressure trend,
 * season and sun position for a moment. Each test writes current weather and forecast JSON
 * straight into the location's weather. It then sets the moment to a fixed local time or to live,
 * calls apply and reads the model's derived values. Where the moment goes back to live after an
 * earlier apply, the test calls invalidateWeather before applying again. Every model a test
 * creates is disposed at its end.
 */
package yo.lib.mp.model.location.moment

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.placeLocation
import testutil.registerMainThread
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MomentModelTest {
    @Before
    fun setUp() {
        registerMainThread()
    }

    /**
     * Wraps a place location built from the id, coordinates and time-zone text in a MomentModel,
     * always with "test" as the second argument.
     */
    private fun modelAt(id: String, latitude: String, longitude: String, timeZone: String): MomentModel =
        MomentModel(placeLocation(id, latitude, longitude, timeZone), "test")

    @Test
    fun aChosenMomentTakesTheForecastAndLiveTakesTheCurrentWeather() {
        val model = modelAt("2648110", "51.48", "0.0", "0:00")
        val weather = model.location.weather
        weather.current.weather.reflectJson(Json.parseToJsonElement("""{"temperature":{"value":"10"}}""") as JsonObject, "current")
        weather.forecast.reflectJson(Json.parseToJsonElement(
            """{"intervals":{"finish":"2026-06-22T00:00:00Z","interval":[
              {"start":"2026-06-21T00:00:00Z","temperature":{"value":"14"}},
              {"start":"2026-06-21T12:00:00Z","temperature":{"value":"22"}}]}}"""
        ) as JsonObject)
        val deltas = ArrayList<MomentModelDelta>()
        model.onChange.addLambda { deltas.add(it.value as MomentModelDelta) }

        // 15:00 falls in the interval starting at 12:00, so 22 is expected rather than the current
        // 10 or the midnight interval's 14. The last delta sent must flag a weather change.
        model.moment.setLocalTime(Instant.parse("2026-06-21T15:00:00Z").toEpochMilli())
        model.apply()
        assertEquals(22f, model.weather.temperature.value, 0f)
        assertTrue(deltas.last().weather)

        // Back to live, the current weather's 10 is expected instead of the forecast.
        model.moment.setLive()
        model.invalidateWeather()
        model.apply()
        assertEquals(10f, model.weather.temperature.value, 0f)
        model.dispose()
    }

    @Test
    fun thePressureTrendIsTheChangeAnHourToThePressureThreeHoursLater() {
        val model = modelAt("2648110", "51.48", "0.0", "0:00")
        model.location.weather.forecast.reflectJson(Json.parseToJsonElement(
            """{"intervals":{"finish":"2026-06-21T12:00:00Z","interval":[
              {"start":"2026-06-21T00:00:00Z","pressure":{"value":"1010"}},
              {"start":"2026-06-21T03:00:00Z","pressure":{"value":"1013"}},
              {"start":"2026-06-21T06:00:00Z","pressure":{"value":"1013"}},
              {"start":"2026-06-21T09:00:00Z","pressure":{"value":"1007"}}]}}"""
        ) as JsonObject)
        // Worked values: at 01:00 the pressure is 1010, and at 04:00, inside the 03:00 interval,
        // it is 1013, so (1013 − 1010) / 3 = 1 per hour. At 04:00 it is 1013 to 1013, giving 0. At
        // 07:00 it is 1013 to 1007, giving −2.
        fun trendAt(time: String): Float {
            model.moment.setLocalTime(Instant.parse(time).toEpochMilli())
            model.apply()
            return model.weather.pressure.trend
        }
        assertEquals(1f, trendAt("2026-06-21T01:00:00Z"), 1e-4f)
        assertEquals(0f, trendAt("2026-06-21T04:00:00Z"), 0f)
        assertEquals(-2f, trendAt("2026-06-21T07:00:00Z"), 1e-4f)
        // Nothing three hours after the last interval: no trend.
        assertTrue(trendAt("2026-06-21T10:00:00Z").isNaN())
        model.dispose()
    }

    @Test
    fun anExpiredCurrentWeatherGivesWayToTheForecastMarkedSubstituted() {
        val model = modelAt("2648110", "51.48", "0.0", "0:00")
        val weather = model.location.weather
        weather.current.weather.reflectJson(Json.parseToJsonElement("""{"temperature":{"value":"10"}}""") as JsonObject, "current")
        // The only forecast interval runs from an hour before the real clock to an hour after it,
        // so a live moment lands inside it.
        val now = System.currentTimeMillis()
        weather.forecast.reflectJson(Json.parseToJsonElement(
            """{"intervals":{"interval":[{"start":"${Instant.ofEpochMilli(now - 3600000)}",
              "finish":"${Instant.ofEpochMilli(now + 3600000)}","temperature":{"value":"14"}}]}}"""
        ) as JsonObject)
        model.moment.setLive()
        model.apply()
        assertEquals(10f, model.weather.temperature.value, 0f)
        assertFalse(model.weather.isSubstituted)

        // Once the current weather is marked expired, the live moment takes the covering
        // interval's 14 and flags the result as substituted.
        weather.current.weather.setExpired(true)
        model.invalidateWeather()
        model.apply()
        assertEquals(14f, model.weather.temperature.value, 0f)
        assertTrue(model.weather.isSubstituted)
        model.dispose()
    }

    @Test
    fun seasonsAreHalfAYearApartAcrossTheEquator() {
        // On the same date, 10 July is expected to be summer at 51.48° north and winter at 33.87°
        // south.
        val north = modelAt("2648110", "51.48", "0.0", "0:00")
        north.moment.setLocalTime(Instant.parse("2026-07-10T12:00:00Z").toEpochMilli())
        north.apply()
        assertEquals("summer", north.day.seasonId)

        val south = modelAt("2147714", "-33.87", "151.21", "10:00")
        south.moment.setLocalTime(Instant.parse("2026-07-10T12:00:00Z").toEpochMilli())
        south.apply()
        assertEquals("winter", south.day.seasonId)
        // Sydney at local noon: the sun stands north, low in winter.
        val sun = south.astro.getSunMoonState().sun
        // The azimuth wraps at north, so its distance from north is the smaller of its gaps to 0
        // and to 360. That distance must be within 10 degrees.
        assertEquals(0.0, Math.abs(sun.azimuth - 0.0).coerceAtMost(Math.abs(sun.azimuth - 360.0)), 10.0)
        // Roughly 90 − 33.87 − 22.3, the sun's declination in early July, gives about 33.8
        // degrees, inside the 2-degree tolerance.
        assertEquals(33.5, sun.elevation, 2.0)
        north.dispose()
        south.dispose()
    }
}
