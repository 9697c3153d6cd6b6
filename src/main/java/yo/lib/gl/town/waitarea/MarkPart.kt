/*
 * Builds a flat colored rectangle sized by vectorWidth and vectorHeight times the vector scale.
 * Its pivot is at the bottom-left, so its position sets its lower edge.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class MarkPart(path: String) : LandscapePart(path) {
    var vectorWidth = 20f
    var vectorHeight = 8f
    var color = 0x328FE1

    protected override fun doCreateDob(): DisplayObject {
        val scale = vectorScale
        val mark = ColorRect()
        mark.name = "pin"
        mark.color = color
        mark.setSize(vectorWidth * scale, vectorHeight * scale)
        mark.pivotX = 0f
        mark.pivotY = mark.height
        return mark
    }
}
