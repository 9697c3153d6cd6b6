/*
 * Draws a centered horizontal row of crumb bitmaps, one of them marked by a separate selected
 * texture. The setters store the count, the selection and the textures, then invalidate. doLayout
 * grows or shrinks a pool of unselected bitmaps to crumbCount - 1, places every crumb, and sets
 * the height. setSelectedSubTexture must run before a layout reaches the selected crumb, because
 * that field is lateinit.
 */
package app.breadcrumb

import app.layout2.Control
import kotlin.math.floor
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.TextureBitmap

class BreadcrumbControl : Control() {
    private var crumbCount: Int = 0
    private var selectedIndex = 0
    private lateinit var selectedCrumb: TextureBitmap
    private var subTexture: RegionImage? = null
    private val crumbs = ArrayList<TextureBitmap>()

    fun setSelectedIndex(index: Int) {
        if (this.selectedIndex == index) return
        this.selectedIndex = index
        invalidate()
    }

    override fun doLayout() {
        var c: TextureBitmap
        val scale = requireStage().getUiManager().dpiScale
        val t = subTexture ?: return
        var i = 0

        // The selected crumb is separate, so the list holds crumbCount - 1 crumbs
        var n = crumbs.size
        // Extra bitmaps are popped from the end of the list and taken off the display list, so the
        // list stays in step with the children.
        if (crumbCount != 0 && crumbCount - 1 < crumbs.size) {
            while (crumbCount - 1 < n) {
                c = crumbs.removeAt(n - 1)
                n--
                removeChild(c)
            }
        }

        if (crumbCount <= 1) return

        if (crumbCount - 1 > n) {
            while (n < crumbCount - 1) {
                crumbs.add(TextureBitmap(t))
                addChild(crumbs[n])
                n++
            }
        }

        // A selection outside the range stops layout before anything is placed.
        if (selectedIndex >= crumbCount) {
            return
        }
        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }

        var cx: Double
        var cy: Double
        val gap = (16 * scale).toDouble()
        val pad = 4 * scale

        for (j in 0 until crumbCount) {
            // i advances only on unselected slots, so pool bitmaps fill the positions in order on
            // either side of the selected one.
            c = if (selectedIndex == j) {
                selectedCrumb
            } else {
                crumbs[i++]
            }
            // The row is centered on width / 2. For example, with 3 crumbs and a gap of 16 the
            // offsets are -16, 0 and 16, and half the bitmap width is subtracted to center each
            // one.
            cx = floor(width / 2.0f + (j - crumbCount / 2.0 + 0.5) * gap - c.width / 2.0f)
            c.x = cx.toFloat()
            cy = floor((pad - c.height / 2.0f).toDouble())
            c.y = cy.toFloat()
        }

        // The height is the padding plus the selected crumb's height plus 2.
        updateSize(width, (pad + selectedCrumb.height + 2).toFloat(), false)
    }

    fun setCrumbCount(n: Int) {
        if (crumbCount == n) return
        crumbCount = n
        invalidate()
    }

    fun setSubTexture(region: RegionImage?) {
        subTexture = region
        invalidate()
    }

    fun setSelectedSubTexture(region: RegionImage) {
        selectedCrumb = TextureBitmap(region)
        invalidate()
    }
}
