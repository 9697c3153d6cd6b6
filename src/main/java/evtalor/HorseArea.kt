package evtalor

/**
 * A strip of meadow where a horse walks: from x [first] to x [last] (vector units, walking either
 * way) on the ground line [y]. A horse holds its area while it is being placed; [release] frees it.
 */
class HorseArea(val first: Float, val last: Float, val y: Float) {
    var isHeld = false
        private set

    fun hold() {
        isHeld = true
    }

    fun release() {
        isHeld = false
    }
}
