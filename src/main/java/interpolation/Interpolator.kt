package interpolation

import kotlin.math.PI
import kotlin.math.cos

/**
 * Eases an animation's progress: slow at the start and the end, fastest in the middle.
 */
open class Interpolator {
    open fun getInterpolation(t: Float): Float {
        return (cos((t + 1) * PI) / 2 + 0.5).toFloat()
    }
}
