package yo.activity

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import time.TimeUtils
import yo.host.HostApplication

/**
 * On a television the remote moves the TV main screen through time: the D-pad steps from one
 * forecast interval to the next and back, and never before now (stepping back from the first
 * interval after now returns to live time); Back brings the moment back to live, and a second
 * Back leaves the program.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvRemoteTimeTest {
    @Test
    fun theDpadStepsThroughTheForecastAndBackReturnsToLiveThenLeaves() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        val model = program.win.glModel.momentModel
        val moment = model.moment
        val forecast = model.location.weather.forecast
        val press = program::pressRemote
        val liveGmt = moment.getGmt()
        val first = forecast.findForecastIntervalForGmt(TimeUtils.getNowGmt())!!.end
        val second = forecast.findForecastIntervalForGmt(first)!!.end

        press(KeyEvent.KEYCODE_DPAD_RIGHT) { !moment.isLive() }
        assertFalse(moment.isLive())
        assertTrue(moment.getGmt() > liveGmt)
        assertEquals(first, moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_RIGHT) { moment.getGmt() == second }
        assertEquals(second, moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_LEFT) { moment.getGmt() == first }
        assertEquals(first, moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_LEFT) { moment.isLive() }
        assertTrue(moment.isLive())

        press(KeyEvent.KEYCODE_DPAD_RIGHT) { !moment.isLive() }
        press(KeyEvent.KEYCODE_BACK) { moment.isLive() }
        assertTrue(moment.isLive())
        assertFalse(program.activity.isFinishing)

        press(KeyEvent.KEYCODE_BACK) { program.activity.isFinishing }
        assertTrue(program.activity.isFinishing)
        program.stubs.stop()
    }
}
