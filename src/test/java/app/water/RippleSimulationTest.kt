/*
 * Drives a rain ripple simulation on a 64 by 64 frame buffer through three updates and reads its
 * level after each one.
 */
package app.water

import gl.FrameBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.registerMainThread
import testutil.testRenderer

/**
 * Rain ripples: drops fall only while the rain has a density, and a paused simulation holds
 * still.
 */
@RunWith(RobolectricTestRunner::class)
class RippleSimulationTest {
    @Test
    fun rainDropsFallOnlyWithADensityAndNotWhilePaused() {
        registerMainThread()
        val renderer = testRenderer()
        val rain = RippleSimulation()
        rain.init(renderer, FrameBuffer(renderer, 64, 64), 64, false, RippleSimulation.RippleType.RAIN)
        // A negative density gives a level of exactly 0, even on an update whose last argument is
        // true.
        rain.setRainDensity(-100f)
        rain.update(1f, 1f, true)
        assertEquals(0f, rain.level(), 0f)

        rain.setRainDensity(50f)
        // With density 50 but the last argument false, the level stays 0. The same density with
        // true then raises it above 0.
        rain.update(1f, 2f, false)
        assertEquals(0f, rain.level(), 0f)
        rain.update(1f, 3f, true)
        assertTrue(rain.level() > 0f)
    }
}
