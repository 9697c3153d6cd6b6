/*
 * Checks ScrollAnimation moving an actor across the screen at its vx, fading it near both ends of
 * its range, and finishing once the range is crossed. tick takes elapsed milliseconds, and
 * setPlay(false) stops the movement.
 */
package rs.lib.mp.gl.actor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.script.Script
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import android.os.Handler
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ScrollAnimationTest {
    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    @Test
    fun boatCrossesTheChannelFadingAtItsEnds() {
        val boat = Actor2d(DisplayObject())
        boat.vx = 100f
        val crossing = ScrollAnimation(boat)
        crossing.startScreenX = 0f
        crossing.scrollRange = 400f
        crossing.fadeDistance = 100f
        var finished = false
        crossing.onFinishCallback = object : Script.FinishCallback {
            override fun onEvent(s: Script) {
                finished = true
            }
        }
        crossing.start()
        crossing.tick(500)
        // At 100 per second, 500 ms moves the boat 50. That is halfway through the 100 fade
        // distance, so alpha is 0.5.
        assertEquals(50f, boat.screenX, 0.001f)
        assertEquals(0.5f, boat.alpha, 0.001f)
        crossing.tick(1500)
        assertEquals(1f, boat.alpha, 0.001f)
        crossing.tick(1500)
        // After 3500 ms the boat is at 350, 50 short of the 400 range end, so alpha is back to
        // 0.5.
        assertEquals(350f, boat.screenX, 0.001f)
        assertEquals(0.5f, boat.alpha, 0.001f)
        assertFalse(finished)
        crossing.tick(1000)
        // The last 1000 ms carries the boat past 400, which finishes the script without cancelling
        // it.
        assertTrue(finished)
        assertFalse(crossing.isCancelled)
    }

    @Test
    fun pausedCrossingStandsStill() {
        val boat = Actor2d(DisplayObject())
        boat.vx = -100f
        boat.screenX = 300f
        val crossing = ScrollAnimation(boat)
        crossing.scrollRange = 400f
        crossing.start()
        crossing.setPlay(false)
        crossing.tick(1000)
        assertEquals(300f, boat.screenX, 0.001f)
    }
}
