/*
 * Wraps one display object so it rotates as a unit. Colour transforms go to its body_mc child and
 * its optional snow_mc child; a plain object, or one without body_mc, receives the body transform
 * itself.
 */
package app.landscape.pine

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

/**
 * Keeps animation state for a single swaying branch or the trunk.
 */
class SwayingBranch(dob: DisplayObject) {
    /**
     * Rotation phase in radians.
     */
    var phase = 0.0f

    private val sprite: DisplayObject = dob
    private var snowMc: DisplayObject? = null

    private var bodyMc: DisplayObject

    init {
        var body: DisplayObject? = null
        if (dob is DisplayObjectContainer) {
            body = dob.getChildByNameOrNull("body_mc")
            snowMc = dob.getChildByNameOrNull("snow_mc")
        }

        bodyMc = body ?: dob
    }

    fun rotate(angle: Float) {
        sprite.rotation = angle
    }

    fun updateMatrices(bodyTransform: FloatArray, snowTransform: FloatArray) {
        DisplayUtil.applyColorTransform(bodyMc, bodyTransform)
        // Without snow_mc the snow transform is ignored.
        snowMc?.let { DisplayUtil.applyColorTransform(it, snowTransform) }
    }
}
