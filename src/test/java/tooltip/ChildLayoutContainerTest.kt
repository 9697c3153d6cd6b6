/*
 * Checks how ChildLayoutContainer lays its children out with a HorizontalLayout on a Stage.
 * Children are placed in a row with gaps, and invisible children are left out. The container takes
 * its size from the children; an explicit size or minWidth can make it larger. Layout happens when
 * the main looper runs.
 */
package tooltip

import android.os.Looper
import app.layout.HorizontalLayout
import app.layout2.Control
import app.layout2.SkinRegistry
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import testutil.registerMainThread

@RunWith(RobolectricTestRunner::class)
class ChildLayoutContainerTest {
    private lateinit var stage: Stage

    @Before
    fun setUp() {
        registerMainThread()
        stage = Stage(MpPixiRenderer("test"))
        // A SkinRegistry whose initSkin does nothing, so no skin is applied to the plain controls.
        stage.uiManager.controller = object : SkinRegistry() {
            override fun initSkin() {}
        }
    }

    private fun box(w: Float, h: Float) = Control().apply { setSize(w, h) }

    /**
     * Layout is applied when the main looper runs, so every assertion comes after idle().
     */
    private fun validateAll() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun laysChildrenOutInARowAndTakesTheirSize() {
        val row = ChildLayoutContainer(HorizontalLayout().apply { setGap(4f) })
        val a = box(10f, 20f)
        val b = box(30f, 5f)
        row.addChild(a)
        row.addChild(b)
        stage.addChild(row)
        validateAll()

        // a sits at 0 and b at 10 + 4 gap = 14. The row is 14 + 30 = 44 wide and as tall as its
        // tallest child, 20.
        assertEquals(0f, a.x, 0f)
        assertEquals(14f, b.x, 0f)
        assertEquals(44f, row.width, 0f)
        assertEquals(20f, row.height, 0f)

        // A child that turns invisible leaves the row on the next validation.
        a.isVisible = false
        validateAll()
        // The invisible child takes neither space nor a gap, so b moves to 0 and the row shrinks
        // to b's 30.
        assertEquals(0f, b.x, 0f)
        assertEquals(30f, row.width, 0f)

        // A child that grows relays the row out.
        b.width = 50f
        validateAll()
        assertEquals(50f, row.width, 0f)
    }

    @Test
    fun explicitSizeIsTheMinimumAndAlignmentPlacesTheRow() {
        val row = ChildLayoutContainer(HorizontalLayout().apply { setAlign(2) })
        row.addChild(box(10f, 10f))
        row.setSize(100f, 40f)
        stage.addChild(row)
        validateAll()

        // Aligned to the end of the 100-wide row.
        assertEquals(90f, row.getChildAt(0).x, 0f)
        assertEquals(100f, row.width, 0f)
        assertEquals(40f, row.height, 0f)
    }

    @Test
    fun minimumWidthClampsTheLaidOutSizeButNotAnExplicitOne() {
        val row = ChildLayoutContainer(HorizontalLayout())
        row.minWidth = 42f
        row.addChild(box(10f, 10f))
        stage.addChild(row)
        validateAll()
        // The 10-wide content is raised to minWidth 42.
        assertEquals(42f, row.width, 0f)

        // An explicit width of 30 wins over the 42 minimum.
        row.setSize(30f, 10f)
        validateAll()
        assertEquals(30f, row.width, 0f)
    }
}
