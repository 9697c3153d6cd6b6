/*
 * Draws a resizable round-rect skin from nine TextureBitmap pieces cut by the skin's grid rect.
 * The constructor multiplies the skin's frame and grid rect by scale once and adds the pieces.
 * onSizeChanged then places them: corners stay at scale, top and bottom edges stretch
 * horizontally, left and right edges stretch vertically, and the center stretches both ways. The
 * reset methods swap one corner for a bitmap of the center texture, sized to that corner's frame.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.TextureBitmap
import app.ui.texture.RoundRectSkin

class NineSliceSprite(textures: RoundRectSkin, private val scale: Float = 1f): SizedDisplayObject() {
    /**
     * Corners are var because the reset methods replace them; the edges and center are never
     * swapped.
     */
    private var topLeft: DisplayObjectContainer = TextureBitmap(textures.topLeft)
    private val topCenter: DisplayObjectContainer = TextureBitmap(textures.topCenter)
    private var topRight: DisplayObjectContainer = TextureBitmap(textures.topRight)
    private val middleLeft: DisplayObjectContainer = TextureBitmap(textures.middleLeft)
    private val middleCenter: DisplayObjectContainer = TextureBitmap(textures.center)
    private val middleRight: DisplayObjectContainer = TextureBitmap(textures.middleRight)
    private var bottomLeft: DisplayObjectContainer = TextureBitmap(textures.bottomLeft)
    private val bottomCenter: DisplayObjectContainer = TextureBitmap(textures.bottomCenter)
    private var bottomRight: DisplayObjectContainer = TextureBitmap(textures.bottomRight)

    /**
     * Skin frame size multiplied by scale; the part of it outside the grid rect never stretches.
     */
    private val baseWidth: Float
    private val baseHeight: Float

    /**
     * Grid rect multiplied by scale: x and y give where the center column and row start, and width
     * and height are the sizes the stretch factors are measured against.
     */
    private val border: Rect2

    init {
        middleCenter.name = "middleCenter"
        val bounds = textures.subTexture.frame
        this.baseWidth = bounds.width * scale
        this.baseHeight = bounds.height * scale

        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)

        val rb = textures.gridRect
        border = Rect2(rb.x * scale, rb.y * scale, rb.width * scale, rb.height * scale)
    }

    override fun onSizeChanged() {
        // The stretched span is the new size minus the fixed margins; with a 30-wide frame and a
        // grid rect of x 10, width 10, a width of 100 gives w = 100 - 20 = 80.
        val w = width - (baseWidth - border.width)
        val h = height - (baseHeight - border.height)

        // Continuing the example, scaleX = 80 / 10 = 8, which the pieces below multiply by scale
        // again.
        val scaleX = w / border.width
        val scaleY = h / border.height

        // Width of the right margin, 30 - (10 + 10) = 10 in the example, so the right-hand pieces
        // sit at x = 100 - 10 = 90.
        val scaleBottomRightX = baseWidth - (border.x + border.width)
        fun getRightX():Float {
            return width - scaleBottomRightX
        }

        fun getBottomY():Float {
            val scaleBottomRightY = baseHeight - (border.y + border.height)
            return height - scaleBottomRightY
        }

        topLeft.setScaleX(1f * scale)
        topLeft.setScaleY(1f * scale)

        topCenter.setX(border.x)
        topCenter.setScaleX(scaleX * scale)
        topCenter.setScaleY(1f * scale)

        topRight.setX(getRightX())
        topRight.setScaleX(1f * scale)
        topRight.setScaleY(1f * scale)

        middleLeft.setY(border.y)
        middleLeft.setScaleX(1f * scale)
        middleLeft.setScaleY(scaleY  * scale)

        middleCenter.setX(border.x)
        middleCenter.setY(border.y)
        middleCenter.setScaleX(scaleX * scale)
        middleCenter.setScaleY(scaleY  * scale)


        middleRight.setX(getRightX())
        middleRight.setY(border.y)
        middleRight.setScaleX(1f * scale)
        middleRight.setScaleY(scaleY * scale)

        bottomLeft.setX(0f)
        bottomLeft.setY(getBottomY())
        bottomLeft.setScaleX(1f * scale)
        bottomLeft.setScaleY(1f * scale)

        bottomCenter.setY(getBottomY())
        bottomCenter.setX(border.x)
        bottomCenter.setScaleX(scaleX * scale)
        bottomCenter.setScaleY(1f * scale)

        bottomRight.setX(getRightX())
        bottomRight.setY(getBottomY())
        bottomRight.setScaleX(1f * scale)
        bottomRight.setScaleY(1f * scale)
    }

    fun resetTopLeft() {
        // The size comes from the old corner's texture frame, unscaled; a corner without a texture
        // source throws.
        val topLeftTexture = (topLeft as TextureBitmap).textureSource ?: error("Required value was null.")
        val w = topLeftTexture.frame.width
        val h = topLeftTexture.frame.height
        removeChild(topLeft)
        // The replacement shows the center texture and is added after the other pieces; since
        // onSizeChanged reads the field, the next resize treats it as the corner.
        val bitmap = TextureBitmap((middleCenter as TextureBitmap).textureSource)
        bitmap.setSize(w, h)
        topLeft = bitmap
        addChild(bitmap)
    }

    fun resetTopRight() {
        val topRightTexture = (topRight as TextureBitmap).textureSource ?: error("Required value was null.")
        val w = topRightTexture.frame.width
        val h = topRightTexture.frame.height
        removeChild(topRight)
        val bitmap = TextureBitmap((middleCenter as TextureBitmap).textureSource)
        bitmap.setSize(w, h)
        topRight = bitmap
        addChild(bitmap)
    }

    fun resetBottomLeft() {
        val bottomLeftTexture = (bottomLeft as TextureBitmap).textureSource ?: error("Required value was null.")
        val w = bottomLeftTexture.frame.width
        val h = bottomLeftTexture.frame.height
        removeChild(bottomLeft)
        val bitmap = TextureBitmap((middleCenter as TextureBitmap).textureSource)
        bitmap.setSize(w, h)
        bottomLeft = bitmap
        addChild(bitmap)
    }
}
