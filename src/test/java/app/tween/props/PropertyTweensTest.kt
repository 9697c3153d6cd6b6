/*
 * Checks that an alpha tween on a display object moves only when the stage's renderer renders a
 * frame, not as wall-clock time passes. A 300 ms fade to 0 is started and a frame at time 0 leaves
 * alpha above half. Sleeping 350 ms changes nothing. The frame rendered at 350 ms brings alpha to
 * 0 and stops the tween.
 */
package app.tween.props

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class PropertyTweensTest {

    @Test
    fun fadeOfADisplayObjectAdvancesOnlyWithRendererFrames() {
        // Registers the current thread with a controller on the main looper before the stage and
        // the tween are created.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
        val stage = Stage(MpPixiRenderer("test"))
        val dob = DisplayObject()
        stage.addChild(dob)
        val fade = PropertyTweens.alphaProperty(dob)
        fade.setFloatValue(0f)
        fade.duration = 300L
        fade.start()
        // The frame at time 0 only starts the fade, so alpha is still above half.
        stage.renderer.renderFrame(0L)
        assertTrue(fade.isRunning())
        assertTrue(dob.alpha > 0.5f)

        // Without frames the time passes but nothing moves.
        Thread.sleep(350L)
        assertTrue(dob.alpha > 0.5f)
        stage.renderer.renderFrame(350L)
        assertEquals(0f, dob.alpha, 1e-6f)
        assertFalse(fade.isRunning())
    }
}
