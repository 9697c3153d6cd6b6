/*
 * Checks that PanelControl shows the frames per second the renderer computes. The panel keeps a
 * placeholder until a full second of frames has passed and stops updating its text once it is
 * removed from the stage.
 */
package app.layout2

import android.graphics.Typeface
import android.os.Looper
import app.menu.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadRegistry
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelControlTest {

    @Test
    fun showsTheFpsThatTheRendererCountsOverASecondOfFrames() {
        registerMainThread()
        // The renderer gets the test thread's controller, so renderFrame can be called directly
        // with chosen timestamps.
        val renderer = MpPixiRenderer("test").apply { threadController = ThreadRegistry.current() }
        val stage = Stage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        val panel = PanelControl().apply { fontStyle = FontStyle(Typeface.DEFAULT, 20) }
        stage.addChild(panel)
        shadowOf(Looper.getMainLooper()).idle()
        // Before any frame is counted the panel prints a question mark and zero draw and quad
        // counts. The memory figure varies, so only the prefix is compared.
        assertTrue(panel.text!!.startsWith("FPS ?\nDraw count: 0\nQuad count: 0\nMemory: "))

        // 60 frames after the first one, a second apart from it: 60 fps. Until the second is
        // full the panel keeps its "?".
        for (i in 0 until 60) renderer.renderFrame(1000L + i * 1000L / 60)
        assertTrue(panel.text!!.startsWith("FPS ?"))
        // The frame at 2000 closes the second that began at 1000. That makes 60 frames after the
        // first, so fps becomes 60.
        renderer.renderFrame(2000L)
        assertEquals(60, renderer.fps)
        assertTrue(panel.text!!.startsWith("FPS 60\n"))

        // Off the stage the panel no longer follows the frames.
        stage.removeChild(panel)
        // 30 frames spaced i * 1000 / 30 ms apart end exactly at 3000, so the renderer reports 30
        // while the detached panel still reads 60.
        for (i in 1..30) renderer.renderFrame(2000L + i * 1000L / 30)
        assertEquals(30, renderer.fps)
        assertTrue(panel.text!!.startsWith("FPS 60\n"))
    }
}
