/*
 * A mutable float x/y pair; copyFrom overwrites both coordinates from another point.
 */
package rs.lib.mp.pixi

/**
 * Mutable 2D point.
 */
class FloatPoint(
     @JvmField var x: Float = 0f,
     @JvmField var y: Float = 0f
) {
    fun copyFrom(ob: FloatPoint) {
        x = ob.x
        y = ob.y
    }
}
