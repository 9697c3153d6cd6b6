/*
 * Drives PropertyAnimator by hand, passing frame times to animationFrame, and checks the
 * property's value at each frame and the listener events. It also checks the values of the
 * interpolator that AnimationInterpolators.create() returns.
 */
package animator

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class PropertyAnimatorTest {
    private class Target(var x: Float)

    /**
     * Reads and writes Target.x. set takes any Number and stores it as a Float.
     */
    private val xProperty = object : TargetProperty("x") {
        override fun get(target: Any?): Any? = (target as Target).x
        override fun set(target: Any?, value: Any?) {
            (target as Target).x = (value as Number).toFloat()
        }
    }

    @Before
    fun setUp() {
        // Before each test, binds the current thread to a ThreadController on a Handler of the
        // main Looper.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    @Test
    fun animatesFromCurrentValueToTargetAndReportsCancelThenEnd() {
        val target = Target(10f)
        val animator = PropertyAnimator.ofFloat(target, xProperty, 20f)
        animator.setDuration(300)
        val events = ArrayList<String>()
        animator.addListener(object : AnimationListener {
            override fun onAnimationStart(animation: AnimationEvent) { events.add("start") }
            override fun onAnimationCancel(animation: AnimationEvent) { events.add("cancel") }
            override fun onAnimationEnd(animation: AnimationEvent) { events.add("end") }
        })
        animator.start()
        assertEquals(10f, target.x, 0.001f)
        // The first frame, at 1000, sets time zero. At 1150, 150 of the 300 ms have passed, so the
        // fraction is 0.5 and the interpolated fraction is 0.5. That gives x = 10 + 0.5 × (20 −
        // 10) = 15.
        assertEquals(false, animator.animationFrame(1000))
        assertEquals(false, animator.animationFrame(1150))
        assertEquals(15f, target.x, 0.001f)
        // At 1400, 400 ms have passed, which is more than the 300 ms duration. The frame reports
        // the end and x rests at the target, 20.
        assertEquals(true, animator.animationFrame(1400))
        assertEquals(20f, target.x, 0.001f)
        animator.cancel()
        assertEquals(listOf("start", "cancel", "end"), events)
        assertEquals(false, animator.isRunning())
        // A second cancel on the stopped animator adds no event, so the list keeps its three.
        animator.cancel()
        assertEquals(3, events.size)
    }

    @Test
    fun accelerateDecelerateIsSlowAtTheEndsAndHalfWayInTheMiddle() {
        val interpolator = AnimationInterpolators.create()
        // The ends and the middle are fixed at 0, 0.5 and 1. At 0.1 the curve is below the
        // straight line and at 0.9 above it, so it is slow near both ends.
        assertEquals(0f, interpolator.getInterpolation(0f), 0.0001f)
        assertEquals(0.5f, interpolator.getInterpolation(0.5f), 0.0001f)
        assertEquals(1f, interpolator.getInterpolation(1f), 0.0001f)
        assertEquals(true, interpolator.getInterpolation(0.1f) < 0.1f)
        assertEquals(true, interpolator.getInterpolation(0.9f) > 0.9f)
    }
}
