package gradient

import rs.lib.mp.color.ColorAlpha
import rs.lib.mp.color.ColorUtil

/**
 * Reads colours off gradients given as stops sorted by position.
 */
object GradientUtils {
    /**
     * The colour and alpha at [position], blended between the stops around it; before the first
     * stop or past the last one the end stop's colour. Null for an empty gradient.
     */
    @JvmStatic
    fun computeColor(points: List<GradientControlPoint>, position: Float, out: ColorAlpha?): ColorAlpha? {
        if (points.isEmpty()) return null
        val result = out ?: ColorAlpha()
        var previous: GradientControlPoint? = null
        for (point in points) {
            if (position <= point.position) {
                if (previous == null || point.position == previous.position) {
                    result.color = point.color
                    result.alpha = point.alpha
                } else {
                    val f = (position - previous.position) / (point.position - previous.position)
                    result.color = ColorUtil.mix(previous.color, point.color, f)
                    result.alpha = previous.alpha + (point.alpha - previous.alpha) * f
                }
                return result
            }
            previous = point
        }
        val last = points[points.size - 1]
        result.color = last.color
        result.alpha = last.alpha
        return result
    }
}
