/*
 * Cuts a texture region into three slices along one axis: a first part of cellSize, a middle part
 * of border size, and a last part holding what remains. Input sizes are divided by the base
 * texture's scale. For example, a horizontal region of width 100 with cellSize 30, border 10 and
 * scale 1 gives slices at 0–30, 30–40 and 40–100, with remainingSize 60.
 */
package app.ui.texture

import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Rect2

class ButtonSkin(subTexture: RegionImage, cellSizeIn: Float, borderIn: Float, direction: String = "horizontal") {
    val subTexture: RegionImage
    var cellSize = cellSizeIn
        private set
    private var border = borderIn
    var firstPart: RegionImage? = null
        private set
    var middlePart: RegionImage? = null
        private set
    var remainingSize: Float = 0f
        private set
    var lastPart: RegionImage? = null
        private set
    val direction: String
    init {
        // The property initializer is overwritten here with the scaled value. For example,
        // cellSizeIn 30 at scale 2 becomes 15.
        cellSize = cellSizeIn / subTexture.baseTexture.scale
        border = borderIn / subTexture.baseTexture.scale
        this.subTexture = subTexture
        this.direction = direction
        var frame = subTexture.region
        var x = frame.x
        var y = frame.y
        var width = frame.width
        var height = frame.height
        var texture = subTexture.baseTexture
        // Any other direction string leaves all parts null and remainingSize at 0.
        if (direction == "horizontal") {
            firstPart = RegionImage(texture, Rect2(x, y, cellSize, height.toFloat()))
            middlePart = RegionImage(texture, Rect2(x + cellSize, y, border, height.toFloat()))
            remainingSize = (width - (cellSize + border)).toFloat()
            lastPart = RegionImage(texture, Rect2(x + cellSize + border, y, width - (cellSize + border), height.toFloat()))
        } else if (direction == "vertical") {
            firstPart = RegionImage(texture, Rect2(x, y, width.toFloat(), cellSize))
            middlePart = RegionImage(texture, Rect2(x, y + cellSize, width.toFloat(), border))
            remainingSize = (height.toFloat() - (cellSize + border))
            lastPart = RegionImage(texture, Rect2(x, y + cellSize + border, width.toFloat(), height.toFloat() - (cellSize + border)))
        }
    }

    companion object TextureSliceCompanion {
    }
}
