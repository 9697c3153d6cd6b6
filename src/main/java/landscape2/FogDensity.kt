package landscape2

import kotlin.math.ln

/**
 * Fog density from meteorological visibility: at the visibility distance the contrast of a dark
 * object has fallen to 2%.
 */
object FogDensity {
    private const val CONTRAST_THRESHOLD = 0.02

    fun visibilityFactor(): Float = (-ln(CONTRAST_THRESHOLD)).toFloat()
}
