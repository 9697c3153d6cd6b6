/*
 * Checks that HorizontalLayout places Sizeable children left to right with a fixed gap, aligns
 * each one on the cross axis, and reports the bounds it used through the rectangle it is given.
 * The second pass reuses the same layout, params, boxes and rectangle, so it shows that alignment
 * values and minimum sizes move children that were already laid out.
 */
package app.layout

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sizeable
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadRegistry

@RunWith(RobolectricTestRunner::class)
class HorizontalLayoutTest {
    /**
     * A display object whose size is only what was last set on it, so the layout's reads and
     * writes can be asserted directly.
     */
    private class Box(private var w: Float, private var h: Float) : DisplayObject(), Sizeable {
        override fun getWidth() = w
        override fun getHeight() = h
        override fun setWidth(width: Float) { w = width }
        override fun setHeight(height: Float) { h = height }
        override fun setSize(width: Float, height: Float) { w = width; h = height }
    }

    @Before
    fun setUp() {
        // Registers the test thread with a controller on the main looper before each test builds
        // its boxes.
        ThreadRegistry.register(ThreadController(Handler(Looper.getMainLooper())), Thread.currentThread())
    }

    @Test
    fun placesChildrenInARowWithGapAndAlignsThemWithinTheMinimumSize() {
        val a = Box(10f, 20f)
        val b = Box(30f, 10f)
        val layout = HorizontalLayout()
        layout.setGap(5f)
        // With vertical align 2 the shorter box sits at the bottom of the 20 px row: b is 10 high,
        // so its y is 20 - 10 = 10.
        layout.setVerticalAlign(2)
        val params = LayoutParams()
        val rect = layout.transform(arrayListOf(a, b), params, RectF2())
        assertEquals(0f, a.x, 0f)
        // The row is 10 + 5 gap + 30 = 45 wide, so b starts at 15 and the rect ends at 45.
        assertEquals(15f, b.x, 0f)
        assertEquals(0f, a.y, 0f)
        assertEquals(10f, b.y, 0f)
        assertEquals(45f, rect.right, 0f)
        assertEquals(20f, rect.bottom, 0f)

        // Align 1 and vertical align 1 centre the row. 65 - 45 leaves 20, so a starts at 10 and b
        // at 10 + 15 = 25. In a height of 40, a (20 high) sits at 10 and b (10 high) sits at 15.
        layout.setAlign(1)
        layout.setVerticalAlign(1)
        params.minWidth = 65f
        params.minHeight = 40f
        layout.transform(arrayListOf(a, b), params, rect)
        assertEquals(10f, a.x, 0f)
        assertEquals(25f, b.x, 0f)
        assertEquals(10f, a.y, 0f)
        assertEquals(15f, b.y, 0f)
        assertEquals(65f, rect.right, 0f)
        assertEquals(40f, rect.bottom, 0f)
    }
}
