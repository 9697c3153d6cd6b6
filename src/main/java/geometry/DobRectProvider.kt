package geometry

import settings.AppSettings
import math.IntMath
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Rect2

object DobRectProvider {
    // Rectangle of at most 30 scaled units per side, centered within the object's size
    fun centeredRect(dob: DisplayObject): Rect2 {
        val size = MutablePoint()
        DisplayUtil.getTotalBounds(dob, size)
        // Each side is capped at 30 times the vector scale; with scale 2 and a 100x40 object the
        // crop is 60x40, starting at (20, 0).
        val cropW = IntMath.min(size.x, 30 * AppSettings.getDpiScale())
        val cropH = IntMath.min(size.y, 30 * AppSettings.getDpiScale())
        // Halving each term on its own keeps the crop centred: 100/2 - 60/2 = 20.
        return Rect2(size.x / 2 - cropW / 2, size.y / 2 - cropH / 2, cropW, cropH)
    }
}
