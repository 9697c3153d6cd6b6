/*
 * Drives the GL host view with synthetic touches, pumping frames after each one. It checks that a
 * rightward drag of half the width moves the moment about twelve hours ahead and that a long
 * leftward drag returns it to live.
 */
package yo.activity

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertFalse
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
class TimeSwipeTest {
    @Test
    fun draggingTheLandscapeMovesThroughTheForecastAndBackToLive() {
        val program = ProgramStart()
        val view = GlHostStandIn.find(program.activity.window.decorView).single()
        val moment = program.win.glModel.momentModel.moment
        // Every touch uses this one row, 80% down the view, so only x changes.
        val y = view.height * 0.8f
        fun touch(action: Int, x: Float) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
            var frames = 0
            program.pump { ++frames > 2 }
        }
        fun drag(from: Float, to: Float) {
            touch(MotionEvent.ACTION_DOWN, from)
            // Four moves at quarter steps; from 0.25w to 0.75w they fall at 0.375w, 0.5w, 0.625w
            // and 0.75w.
            for (step in 1..4) touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 4)
            touch(MotionEvent.ACTION_UP, to)
        }
        val before = moment.getLocalTime()
        // Half the width to the right is twelve hours later.
        drag(view.width * 0.25f, view.width * 0.75f)
        program.onGlThread {
            assertFalse(moment.isLive())
            // Milliseconds to hours; 11 to 13 allows slack around the expected twelve.
            val hours = (moment.getLocalTime() - before) / 3600000.0
            assertTrue("moved $hours hours", hours in 11.0..13.0)
        }
        // A leftward drag of 80% of the width, longer than the first drag, is expected to bring
        // the moment back to live.
        drag(view.width * 0.9f, view.width * 0.1f)
        program.onGlThread { assertTrue(moment.isLive()) }
        program.stubs.stop()
    }
}
