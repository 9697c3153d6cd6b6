package yo.activity

import android.content.Intent
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.stubClouds
import yo.host.HostApplication

/**
 * A start from a forecast widget's hour cell (locationId, date, time) at a clear hour of a place
 * whose weather now is cloudy: the window shows that place, and the sky the clouds of that hour,
 * none, not those of now.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ForecastCellStartCloudsTest {
    @Test
    fun aStartAtAClearForecastHourShowsNoCloudsOfNow() {
        val now = System.currentTimeMillis()
        val slot = 3 * 3600000L
        // a place (with its UTC offset) cloudy now and while the program starts, and a clear hour
        // ahead, in the middle of a three-hour slot of the stub's weather
        val places = listOf("3451190" to -3, "2643743" to 0, "2950159" to 1, "2775220" to 1, "5128581" to -5, "3413829" to 0, "524901" to 3, "1850147" to 9, "360630" to 2, "2147714" to 10, "2988507" to 1, "5368361" to -8)
        val (place, offset, at) = places
            .filter { (id, _) -> listOf(now, now + 120000).all { stubClouds(id, it) in listOf("fair", "partlyCloudy", "mostlyCloudy") } }
            .flatMap { (id, offset) -> (2..13).map { Triple(id, offset, now - now % slot + it * slot + slot / 2) } }
            .first { (id, _, at) -> stubClouds(id, at) == "clear" }
        val time = LocalDateTime.ofEpochSecond(at / 1000, 0, ZoneOffset.ofHours(offset))
        val program = ProgramStart(Intent().putExtra("locationId", "gn:$place").putExtra("date", time.toLocalDate().toString()).putExtra("time", time.toString()))
        val momentModel = program.win.glModel.momentModel
        val forecast = program.win.glModel.location.weather.forecast
        // the place and its forecast, also when its info comes while the window loads (the
        // forecast that the window showed before is not the place's)
        program.pump { program.win.glModel.location.getId() == "gn:$place" && forecast.request?.locationId == "gn:$place" && forecast.have() }
        var frames = 0
        program.pump { ++frames > 30 }
        program.onGlThread {
            assertEquals("gn:$place", program.win.glModel.location.getId())
            assertEquals("clear", momentModel.weather.sky.clouds.value)
            assertEquals(0, program.clouds.getClouds().size)
        }
        program.stubs.stop()
    }
}
