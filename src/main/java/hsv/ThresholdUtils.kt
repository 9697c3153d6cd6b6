package hsv

object ThresholdUtils {
    /** Keeps each bound within 0 and its channel's widest bound. */
    @JvmStatic
    fun adjust(thresholds: HsvThresholds) {
        for (i in 0..2) {
            thresholds.lowerBounds[i] = thresholds.lowerBounds[i].coerceIn(0f, HsvThresholds.MAX[i])
            thresholds.upperBounds[i] = thresholds.upperBounds[i].coerceIn(0f, HsvThresholds.MAX[i])
        }
    }
}
