package animator

import kotlin.math.PI
import kotlin.math.cos

/**
 * Starts and ends slowly, fastest in the middle.
 */
class AccelerateDecelerateInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = (cos((input + 1) * PI) / 2.0 + 0.5).toFloat()
}
