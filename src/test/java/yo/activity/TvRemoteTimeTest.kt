package yo.activity

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import tvapp.TvApp
import yo.host.HostApplication

/**
 * On a television the remote moves the TV main screen through time: D-pad right takes the moment
 * off live to a later time, Back brings it back to live, and a second Back leaves the program.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvRemoteTimeTest {
    @Test
    fun theDpadMovesTheTimeAndBackReturnsToLiveThenLeaves() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        val view = (program.win as TvApp).view
        // The screen takes the remote once it is ready and its playback has started.
        program.pump { view.isFocusable }
        var frames = 0
        program.pump { ++frames > 5 }
        val moment = program.win.glModel.momentModel.moment
        fun press(code: Int) {
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        val liveGmt = moment.getGmt()

        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        program.pump { !moment.isLive() }
        assertFalse(moment.isLive())
        assertTrue(moment.getGmt() > liveGmt)

        press(KeyEvent.KEYCODE_BACK)
        program.pump { moment.isLive() }
        assertTrue(moment.isLive())
        assertFalse(program.activity.isFinishing)

        press(KeyEvent.KEYCODE_BACK)
        program.pump { program.activity.isFinishing }
        assertTrue(program.activity.isFinishing)
        program.stubs.stop()
    }
}
