package yo.activity

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import time.TimeUtils
import tvapp.TvApp
import yo.host.HostApplication

/**
 * The TV's D-pad steps from one forecast interval to the next and back, and never before now:
 * stepping back from the first interval after now returns to live time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvRemoteStepsTest {
    @Test
    fun theDpadStepsByForecastIntervalsAndNotBeforeNow() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        val view = (program.win as TvApp).view
        program.pump { view.isFocusable }
        var frames = 0
        program.pump { ++frames > 5 }
        val model = program.win.glModel.momentModel
        val forecast = model.location.weather.forecast
        fun press(code: Int, expect: () -> Boolean) {
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            program.pump(expect)
        }
        val first = forecast.findForecastIntervalForGmt(TimeUtils.getNowGmt())!!.end
        val second = forecast.findForecastIntervalForGmt(first)!!.end

        press(KeyEvent.KEYCODE_DPAD_RIGHT) { !model.moment.isLive() }
        assertEquals(first, model.moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_RIGHT) { model.moment.getGmt() == second }
        assertEquals(second, model.moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_LEFT) { model.moment.getGmt() == first }
        assertEquals(first, model.moment.getGmt())
        press(KeyEvent.KEYCODE_DPAD_LEFT) { model.moment.isLive() }
        assertTrue(model.moment.isLive())
        program.stubs.stop()
    }
}
