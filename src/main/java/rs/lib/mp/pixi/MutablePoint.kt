/*
 * Holds an x/y float pair that is changed in place through set and copyFrom. @JvmField exposes
 * both values to Java as plain fields.
 */
package rs.lib.mp.pixi

class MutablePoint {
    @JvmField
    var x: Float
    @JvmField
    var y: Float

    constructor() {
        x = 0f
        y = 0f
    }

    constructor(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom(p: MutablePoint) {
        this.x = p.x
        this.y = p.y
    }

    override fun toString(): String {
        return "x=$x, y=$y"
    }
}
