/*
 * Splits a texture region into a nine-slice grid. The grid rect gives the left and top margins and
 * the center size, divided by the base texture's scale. The right and bottom margins are whatever
 * remains of the region.
 */
package app.ui.texture

import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Rect2

class RoundRectSkin(subTexture: RegionImage, gridArg: Rect2) {
    val subTexture: RegionImage
    private var grid: Rect2 = gridArg
    val gridRect: Rect2
    val topLeft: RegionImage
    val topCenter: RegionImage
    val topRight: RegionImage
    val middleLeft: RegionImage
    val center: RegionImage
    val middleRight: RegionImage
    val bottomLeft: RegionImage
    val bottomCenter: RegionImage
    val bottomRight: RegionImage

    init {
        this.subTexture = subTexture
        // A copy is made, so the in-place division below changes gridRect, which grid aliases, and
        // not the caller's gridArg.
        gridRect = Rect2(gridArg.x, gridArg.y, gridArg.width, gridArg.height)
        grid = gridRect
        val scale = subTexture.baseTexture.scale
        grid.x /= scale
        grid.y /= scale
        grid.width /= scale
        grid.height /= scale
        var frame = subTexture.region
        var texture = subTexture.baseTexture
        var x = frame.x
        var y = frame.y
        var width = frame.width
        var height = frame.height

        var l = grid.x
        var t = grid.y
        var cw = grid.width
        var ch = grid.height
        // These are the remaining margins. For example, width 100, l 20 and cw 60 give r 20.
        var r = width - (l + cw)
        var b = height - (t + ch)
        // Each row uses the columns x, x+l and x+l+cw, with widths l, cw and r, and the rows stack
        // at heights t, ch and b.
        topLeft = RegionImage(texture, Rect2(x, y, l, t))
        topCenter = RegionImage(texture, Rect2(x + l, y, cw, t))
        topRight = RegionImage(texture, Rect2(x + l + cw, y, r, t))

        middleLeft = RegionImage(texture, Rect2(x, y + t, l, ch))
        center = RegionImage(texture, Rect2(x + l, y + t, cw, ch))
        middleRight = RegionImage(texture, Rect2(x + l + cw, y + t, r, ch))

        bottomLeft = RegionImage(texture, Rect2(x, y + t + ch, l, b))
        bottomCenter = RegionImage(texture, Rect2(x + l, y + t + ch, cw, b))
        bottomRight = RegionImage(texture, Rect2(x + l + cw, y + t + ch, r, b))
    }
}
