/*
 * Checks how a button skin splits a texture region into first, middle and last parts along a
 * direction. The given sizes are divided by the texture's scale of 2.
 */
package app.ui.texture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RegionImage

class ButtonSkinTest {
    private val texture = PixiTexture(MpPixiRenderer("test").textureManager, 0).apply { scale = 2f }

    private fun assertRegion(part: RegionImage?, x: Float, y: Float, width: Float, height: Float) {
        val r = part!!.region
        assertEquals(listOf(x, y, width, height), listOf(r.x, r.y, r.width, r.height))
    }

    @Test
    fun slicesTheRegionAlongItsDirectionInTextureScale() {
        val region = RegionImage(texture, Rect2(10f, 20f, 100f, 60f))

        // Horizontally, 40 and 10 become 20 and 5 units. The first part spans x 10 to 30 and the
        // middle 30 to 35. The last part gets the remaining 100 - 25 = 75.
        val h = ButtonSkin(region, 40f, 10f)
        assertRegion(h.firstPart, 10f, 20f, 20f, 60f)
        assertRegion(h.middlePart, 30f, 20f, 5f, 60f)
        assertRegion(h.lastPart, 35f, 20f, 75f, 60f)
        assertEquals(75f, h.remainingSize)

        // Vertically, the same cut runs down the 60-high region from y 20, leaving 60 - 25 = 35
        // for the last part.
        val v = ButtonSkin(region, 40f, 10f, "vertical")
        assertRegion(v.firstPart, 10f, 20f, 100f, 20f)
        assertRegion(v.middlePart, 10f, 40f, 100f, 5f)
        assertRegion(v.lastPart, 10f, 45f, 100f, 35f)

        // A direction other than horizontal or vertical leaves the parts unset.
        assertNull(ButtonSkin(region, 40f, 10f, "diagonal").firstPart)
    }
}
