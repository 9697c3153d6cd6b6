/*
 * Exercises ButtonControl on a real Stage. The button's size follows its text plus padding, and
 * the text is centred and stays centred when a minimum width grows the button. A touch release
 * clicks unless a drag was reported in between. It also checks that a ControlSkin whose highlight
 * was started off the stage begins pulsing once it is added. Layout is deferred, so each check
 * first drains the main looper to let pending validation run.
 */
package app.layout2

import testutil.Motion
import android.graphics.Typeface
import android.os.Looper
import app.menu.FontStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadRegistry
import testutil.registerMainThread
import kotlin.math.floor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ButtonControlTest {
    private lateinit var stage: Stage


    @Before
    fun setUp() {
        registerMainThread()
        stage = Stage(MpPixiRenderer("test").apply { threadController = ThreadRegistry.current() })
        // A skin registry with an empty initSkin, so controls get a controller without loading any
        // skin art.
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
    }

    /**
     * Validation is posted to the main looper. Idling it runs every pending layout pass before the
     * asserts.
     */
    private fun validateAll() = shadowOf(Looper.getMainLooper()).idle()

    private fun button() = ButtonControl().apply {
        fontStyle = FontStyle(Typeface.DEFAULT, 20)
        // 8 px on every side adds 16 to each dimension, which the size asserts below rely on.
        setAllPadding(8f)
    }

    @Test
    fun sizesToItsTextAndCentresIt() {
        val b = button()
        b.text = "OK"
        stage.addChild(b)
        validateAll()

        val text = b.textField!!
        assertTrue(text.width > 0f)
        assertEquals(text.width + 16f, b.width, 0.01f)
        assertEquals(text.height + 16f, b.height, 0.01f)
        // Centring uses floor, so the text x is a whole pixel even when the spare width is odd.
        assertEquals(floor(b.width / 2 - text.width / 2), text.x, 0f)

        // The minimum width widens the button, and the text stays in the middle.
        b.minWidth = 200f
        validateAll()
        assertEquals(200f, b.width, 0f)
        assertEquals(floor(100f - text.width / 2), text.x, 0f)
    }

    @Test
    fun releaseOverTheButtonClicksButADragCancels() {
        val b = button()
        b.setSize(100f, 40f)
        stage.addChild(b)
        validateAll()
        var clicks = 0
        b.pressed.add { clicks++ }

        // Motion 0 presses and puts the button in state 2. Motion 1 releases over it, returns it
        // to state 1 and fires pressed once.
        stage.onTouch(Motion(0, 10f, 10f), 0L)
        assertEquals(2, b.state)
        stage.onTouch(Motion(1, 10f, 10f), 0L)
        assertEquals(1, b.state)
        assertEquals(1, clicks)

        // A scroller that takes the motion tells the tree; the release then does not click.
        stage.onTouch(Motion(0, 10f, 10f), 0L)
        stage.dragged()
        stage.onTouch(Motion(1, 10f, 10f), 0L)
        assertEquals(1, clicks)
    }

    @Test
    fun aSkinHighlightedOffStageStartsPulsingOnStage() {
        val skin = ControlSkin()
        skin.startHighlight()
        // The highlight is started while the skin has no stage. The second idle, after addChild,
        // gives the pulse time to lower the first child's alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        stage.addChild(skin)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(skin.getChildAt(0).alpha < 0.9f)
    }
}
