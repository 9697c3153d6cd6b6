package yo.activity

import android.content.Intent
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainActivityIntentTest {
    @Test
    fun opensALocationAtAForecastTimeAndTheLiveButtonComesBackAndANewIntentMovesTheMoment() {
        val tomorrow = LocalDate.now().plusDays(1).toString()
        val program = ProgramStart(Intent().putExtra("locationId", "gn:3067696").putExtra("date", tomorrow).putExtra("time", tomorrow + "T15:00"))
        val location = program.win.glModel.location
        val momentModel = program.win.glModel.momentModel
        val live = program.win.glView.screen.liveButtonController
        assertEquals("gn:3067696", location.getId())
        program.pump { momentModel.weather.source == "forecast" }
        program.onGlThread {
            assertFalse(momentModel.moment.isLive())
            assertEquals(15f, momentModel.moment.getLocalRealHour(), 0.01f)
            // the forecast interval of that hour is shown, not the current weather
            assertEquals("forecast", momentModel.weather.source)
            assertTrue(live.isShown())
            live.getButton().pressed.fire(null)
        }
        var frames = 0
        program.pump { ++frames > 3 }
        program.onGlThread {
            assertTrue(momentModel.moment.isLive())
            assertFalse(live.isShown())
            assertEquals("current", momentModel.weather.source)
        }

        // on the running screen, a new intent moves the moment as the start does, and "live" brings it back
        program.controller.newIntent(Intent().putExtra("locationId", "gn:3067696").putExtra("date", tomorrow).putExtra("time", tomorrow + "T09:00"))
        program.pump { !momentModel.moment.isLive() }
        program.onGlThread { assertEquals(9f, momentModel.moment.getLocalRealHour(), 0.01f) }
        program.controller.newIntent(Intent().putExtra("locationId", "gn:3067696").putExtra("live", true))
        program.pump { momentModel.moment.isLive() }
        program.onGlThread { assertTrue(momentModel.moment.isLive()) }
        program.stubs.stop()
    }
}
