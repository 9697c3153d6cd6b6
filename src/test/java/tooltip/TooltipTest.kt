/*
 * Checks where a Tooltip places itself when attached to a target rectangle inside a 400x300 view,
 * and that hiding it while its target is hidden removes it at once and dispatches its event. The
 * tooltip's text is drawn with the default typeface at size 20, and its pointer is 10x6.
 */
package tooltip

import android.graphics.Typeface
import android.os.Looper
import app.layout2.Control
import app.layout2.SkinRegistry
import app.menu.FontStyle
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadRegistry
import testutil.registerMainThread

/**
 * Native graphics mode measures text with real font metrics, so the tooltip gets a real width from
 * its text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TooltipTest {
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
        // The renderer uses the thread controller that registerMainThread() set up for the test
        // thread.
        val renderer = MpPixiRenderer("test").apply { threadController = ThreadRegistry.current() }
        renderer.setSize(400, 300)
        stage = Stage(renderer)
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
    }

    private fun tooltip(): Tooltip {
        // The pointer's 6 px height is part of the vertical offset checked below.
        val pointer = ColorRect().apply { setSize(10f, 6f) }
        return Tooltip().apply {
            fontStyle = FontStyle(Typeface.DEFAULT, 20)
            tooltipSkin = TooltipSkin(pointer)
            setText("Tap here")
        }
    }

    @Test
    fun attachesBelowTheTargetAndStaysInsideTheView() {
        val t = tooltip()
        stage.addChild(t)
        shadowOf(Looper.getMainLooper()).idle()

        // A target at the right edge: centred on it the tooltip would leave the view, so it is
        // kept a margin (8) inside, and it hangs below the target by the pointer height and gap.
        t.attachTo(Rect2(380f, 100f, 20f, 20f))
        // The tooltip must be wider than two 8 px margins for the edge clamp to be meaningful.
        assertTrue(t.width > 16f)
        // x is pushed back to 8 px from the right edge of the 400-wide view and truncated to a
        // whole pixel.
        assertEquals((400f - t.width - 8f).toInt().toFloat(), t.x, 0f)
        // The target's bottom is 100 + 20 = 120. The pointer height 6 and a 2 px gap are added
        // below it.
        assertEquals(120f + 6f + 2f, t.y, 0f)
    }

    @Test
    fun hidingOverAHiddenTargetRemovesItAtOnce() {
        val target = Control()
        stage.addChild(target)
        val t = tooltip()
        t.setTarget(target)
        stage.addChild(t)
        var closed = 0
        // The listener counts each event the tooltip dispatches; closing it gives exactly one.
        t.eventDispatcher.add { closed++ }

        target.isVisible = false
        // No looper run comes between hide() and the checks, so the removal and the event happen
        // synchronously.
        t.hide()
        assertNull(t.parent)
        assertEquals(1, closed)
    }
}
