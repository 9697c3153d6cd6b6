package hsv

/**
 * How far a pixel's hue (degrees), saturation (0..1) and value (0..255) may lie below and above
 * the touched colour and still be erased, from a sensitivity [level] of 0..100.
 */
class HsvThresholds(level: Int) {
    val lowerBounds = FloatArray(3)
    val upperBounds = FloatArray(3)

    init {
        setLevel(level)
    }

    fun setLevel(level: Int) {
        val share = level / 100f
        for (i in 0..2) {
            lowerBounds[i] = share * MAX[i]
            upperBounds[i] = share * MAX[i]
        }
    }

    companion object {
        /** The widest bounds: at level 100, hue ±180, saturation ±1, value ±255. */
        @JvmField
        val MAX = floatArrayOf(180f, 1f, 255f)
    }
}
