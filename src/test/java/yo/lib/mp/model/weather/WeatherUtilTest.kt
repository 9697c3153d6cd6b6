/*
 * Checks the text WeatherUtil writes for weather values in the current Localizer units, and how
 * wind directions round to compass points. Test weather objects are built from small JSON
 * snippets, and empty MomentWeather objects show the placeholders for unknown values.
 */
package yo.lib.mp.model.weather

import app.units.Localizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherUtilTest {
    /**
     * The Localizer unit setting is global, so it is put back to us after each test.
     */
    @After
    fun tearDown() {
        Localizer.setCurrent("us")
    }

    private fun weather(json: String): MomentWeather {
        val w = MomentWeather()
        w.reflectJson(Json.parseToJsonElement(json) as JsonObject, "test")
        return w
    }

    @Test
    fun weatherValuesAreWrittenInTheUsersUnits() {
        val w = weather("""{"feelsLikeTemperature":{"value":"-3"},"humidity":{"value":"74.6"},"dewPoint":{"value":"1.6"},"pressure":{"value":"1013.25"},"wind":{"speed":{"value":"10"},"direction":{"value":"315"}}}""")
        Localizer.setCurrent("metric")
        assertEquals("-3°C", WeatherUtil.formatFeelsLike(w))
        // Given 10 and shown as 36 km/h, the speed is taken as metres per second (10 × 3.6).
        // Humidity 74.6 rounds to 75, the dew point 1.6 to +2 with its sign, 1013.25 hPa to 1013,
        // and 315° is north-west.
        assertEquals("36 km/h", WeatherUtil.formatWindSpeed(w))
        assertEquals("75%", WeatherUtil.formatHumidity(w))
        assertEquals("+2°C", WeatherUtil.formatDewPoint(w))
        assertEquals("1013 hPa", WeatherUtil.formatPressureValue(w))
        assertEquals("NW", WeatherUtil.formatShorterWindDirection(w))
        assertEquals("North-west", WeatherUtil.formatWindDirection(w))
        Localizer.setCurrent("us")
        // In us units, 1013.25 hPa is 1013.25 / 33.864 ≈ 29.92 inches of mercury.
        assertEquals("29.92\"", WeatherUtil.formatPressureValue(w))
        assertEquals("Partly cloudy", WeatherUtil.formatDescription(weather("""{"sky":{"clouds":{"value":"partlyCloudy"},"precipitation":{"probability":"0.1"}}}""")))
        assertEquals("Light rain", WeatherUtil.formatDescription(weather("""{"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","intensity":"light"}}}""")))
        val updated = weather("""{"updateTime":{"value":"2026-12-14T13:30:00"}}""")
        // 13:30 with an offset argument of 1 is shown as 14:30.
        assertEquals("14:30", WeatherUtil.formatUpdateTime(updated, 1f))
        // The extra second past exactly 5 minutes and 3 hours keeps each time clear of the unit
        // boundary.
        assertEquals("5 min ago", WeatherUtil.formatUpdateTimeWhen(time.TimeUtils.now() - 5 * 60000L - 1000L))
        assertEquals("3 h ago", WeatherUtil.formatUpdateTimeWhen(time.TimeUtils.now() - 3 * 3600000L - 1000L))
        // unknown values
        assertEquals("?", WeatherUtil.formatWindSpeed(MomentWeather()))
        assertEquals("", WeatherUtil.formatWindDirection(MomentWeather()))
    }

    @Test
    fun windDirectionRoundsToTheNearestPointOfTheCompass() {
        // The 16 points are 22.5° apart. 350 is 10° from N but 12.5° from NNW (337.5), so it reads
        // N. 335 is 2.5° from NNW. −10 wraps round to N, 230 is 5° from SW at 225, and 67.5 is ENE
        // exactly.
        assertEquals("N", WeatherUtil.formatWindDirection(350f, true, false))
        assertEquals("NNW", WeatherUtil.formatWindDirection(335f, true, false))
        assertEquals("N", WeatherUtil.formatWindDirection(-10f, true, true))
        assertEquals("SW", WeatherUtil.formatWindDirection(230f, true, true))
        assertEquals("ENE", WeatherUtil.formatWindDirection(67.5f, true, false))
    }
}
