/*
 * Holds a view's scale and pan point; the copy constructor and assign both take both values from
 * another transform, the pan through copyFrom.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.pixi.MutablePoint

/**
 * Scale and pan of a landscape view.
 */
class LandscapeTransform() {
    var scale = 1f
    val pan = MutablePoint()

    constructor(other: LandscapeTransform) : this() {
        scale = other.scale
        pan.copyFrom(other.pan)
    }

    fun assign(other: LandscapeTransform) {
        scale = other.scale
        pan.copyFrom(other.pan)
    }
}
