package app.landscape.widget

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

/**
 * An arrow image turned to a direction, such as the moon's growing or waning arrow in the weather
 * details. The image is the arrow pointing right; the direction is its rotation in radians.
 */
class ArrowWidget(private val image: TextureBitmap) : DisplayObjectContainer() {
    init {
        addChild(image)
    }

    fun getImage(): TextureBitmap = image

    fun setDirection(radians: Float) {
        image.rotation = radians
    }
}
