/*
 * Simulates a downward pull on the GL host view with raw motion events. It checks that the pull
 * makes the stub server see a new request, and that a plain tap afterwards adds none.
 */
package yo.activity

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.GlHostStandIn
import testutil.ProgramStart
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PullToRefreshTest {
    @Test
    fun pullingTheLandscapeDownLoadsTheWeatherAgainAndATapAfterwardsDoesNot() {
        val program = ProgramStart()
        // single() expects exactly one GL host view in the window's tree.
        val view = GlHostStandIn.find(program.activity.window.decorView).single()
        val density = view.resources.displayMetrics.density
        val x = view.width / 2f
        val top = view.height / 3f
        // Each event is followed by three pumped frames so the GL side handles it before the next
        // one arrives.
        fun touch(action: Int, y: Float) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            var frames = 0
            program.pump { ++frames > 2 }
        }
        val requests = program.stubs.requestCount
        touch(MotionEvent.ACTION_DOWN, top)
        // Four moves of 30 dp each end 120 dp below the start, where ACTION_UP lifts; at density 2
        // that is 60, 120, 180 and 240 px.
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, top + step * 30 * density)
        touch(MotionEvent.ACTION_UP, top + 120 * density)
        program.pump { program.stubs.requestCount > requests }
        assertTrue(program.stubs.requestCount > requests)
        // a plain tap afterwards loads nothing (the pull's distance had stayed, so each lift reloaded)
        var frames = 0
        // Thirty frames let the pull's own requests settle before the baseline for the tap is
        // taken.
        program.pump { ++frames > 30 }
        val afterPull = program.stubs.requestCount
        touch(MotionEvent.ACTION_DOWN, top)
        touch(MotionEvent.ACTION_UP, top)
        frames = 0
        program.pump { ++frames > 30 }
        assertEquals(afterPull, program.stubs.requestCount)
        program.stubs.stop()
    }
}
