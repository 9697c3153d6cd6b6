/*
 * Runs the Stick simulation on the main looper and checks the angle it sets on a display object.
 * setUp registers a ThreadController on the main looper for the current thread. idle then advances
 * Robolectric's main looper clock, so the stick's time-driven updates run without real waiting.
 */
package physics

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry
import java.time.Duration
import kotlin.math.atan

@RunWith(RobolectricTestRunner::class)
class StickTest {
    @Before
    fun setUp() {
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun lanternSettlesAgainstTheWind() {
        val lamp = DisplayObject()
        val stick = Stick(lamp)
        stick.setLength(8f)
        stick.setDamping(0.98f)
        // A lantern is pushed against the wind: wind 12 counts as 8, scaled by 3.
        val force = -WindUtil.scale(8f, 3f)
        stick.setForce(force)
        idle(60000)
        // After a minute of simulated time the damped swing has settled at atan(force / 9.8),
        // within 0.01 radian, and the stick's angle equals the object's rotation.
        assertEquals(atan(force / 9.8f), lamp.rotation, 0.01f)
        assertEquals(lamp.rotation, stick.angle, 0f)
    }

    @Test
    fun stoppedStickStaysStill() {
        val lamp = DisplayObject()
        val stick = Stick(lamp)
        stick.setRunning(false)
        stick.setForce(5f)
        idle(5000)
        assertEquals(0f, lamp.rotation, 0f)
        stick.dispose()
    }
}
