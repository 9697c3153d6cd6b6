/*
 * Draws a tooltip's coloured background and a pointer bitmap that sits on the top or bottom edge
 * and slides horizontally towards a given x.
 */
package tooltip

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.SizedDisplayObject
import rs.lib.mp.pixi.TextureBitmap

class TooltipSkin(pointer: TextureBitmap) : SizedDisplayObject() {
    private var align = 2
    private val background = ColorRect()
    private var pointerX = Float.NaN
    val pointer : TextureBitmap

    init {
        addChild(background)
        this.pointer = pointer
        addChild(pointer)
    }

    override fun onSizeChanged() {
        if (width.isNaN()) return
        // Align 1 flips the pointer vertically below the bottom edge. Align 2 keeps it upright
        // above the top edge.
        if (align == 1) {
            pointer.scaleY = -1f
            pointer.y = height + pointer.height
        } else if (align == 2) {
            pointer.scaleY = 1f
            pointer.y = -pointer.height
        } else {
            throw Error("Unexpected align=" + align)
        }
        var currentPointerX = pointerX
        val x = if (currentPointerX.isNaN()) {
            width / 2.0f - pointer.width / 2.0f
        } else {
            // A given pointerX is clamped to half a pointer width inside each side. Width 100,
            // pointer width 20 and pointerX 95 give min(95, 90) = 90.
            Math.max(Math.min(currentPointerX, width - pointer.width / 2.0f), pointer.width / 2.0f)
        }
        pointer.x = x
        background.setSize(width, height)
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        onSizeChanged()
    }

    fun setPointerX(value: Float) {
        pointerX = value
        onSizeChanged()
    }

    override fun setColor(value: Int) {
            background.color = value
            pointer.setColorLight(value)
        }
}
