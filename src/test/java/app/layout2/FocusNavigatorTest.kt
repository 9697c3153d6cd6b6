/*
 * Drives FocusNavigator with key events on a stage of side-by-side controls and checks which
 * control holds focus and key listening after each arrow. It also checks that moving left past the
 * first control keeps focus where it is and fires focusChangedSignal, and that keys other than the
 * arrows are reported as not handled.
 */
package app.layout2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
class FocusNavigatorTest {
    private lateinit var stage: Stage
    private lateinit var navigator: FocusNavigator

    /**
     * A key event whose action is fixed at 0, the only action these tests send.
     */
    private class Key(keyCode: Int) : KeyEvent2(keyCode, 0, 0L) {
        override val action = 0
    }

    @Before
    fun setUp() {
        registerMainThread()
        stage = Stage(MpPixiRenderer("test"))
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
        navigator = stage.uiManager.navigator as FocusNavigator
    }

    /**
     * Each control is 50 px square at the given x. Controls at 0, 100 and 200 therefore sit in one
     * row with 50 px gaps, and each is added to the stage in call order.
     */
    private fun control(x: Float) = Control().apply {
        this.x = x
        setSize(50f, 50f)
        focusable = true
        this@FocusNavigatorTest.stage.addChild(this)
    }

    @Test
    fun arrowKeysMoveFocusToTheNearestControlThatWay() {
        val a = control(0f)
        val b = control(100f)
        val c = control(200f)

        // With nothing focused, any arrow focuses the first registered control.
        assertTrue(navigator.onKeyEvent(Key(22)))
        assertSame(a, navigator.focusedControl_)

        // Key 22 steps to the next control to the right, from a at 0 to b at 100, and the previous
        // control stops listening for keys.
        navigator.onKeyEvent(Key(22))
        assertSame(b, navigator.focusedControl_)
        assertTrue(b.isKeyListening)
        assertFalse(a.isKeyListening)
        assertTrue(b.isFocused)

        navigator.onKeyEvent(Key(22))
        assertSame(c, navigator.focusedControl_)
        // Key 21 steps back left, from c to b.
        navigator.onKeyEvent(Key(21))
        assertSame(b, navigator.focusedControl_)
    }

    @Test
    fun leftPastTheFirstControlTellsThatFocusLeavesAndOtherKeysPass() {
        val a = control(0f)
        control(100f)
        var left = 0
        navigator.focusChangedSignal.add { left++ }
        navigator.onKeyEvent(Key(21))
        assertSame(a, navigator.focusedControl_)

        // At a there is nothing further left: focus stays on a and the signal counts one change.
        navigator.onKeyEvent(Key(21))
        assertSame(a, navigator.focusedControl_)
        assertEquals(1, left)

        // Keys other than the four arrows are not taken.
        assertFalse(navigator.onKeyEvent(Key(66)))
    }
}
