package sky

import gradient.GradientControlPoint
import landscape2.ChangeFlags

/**
 * What changed in a sky model since its last validation; listeners get it as a DeltaEvent value.
 */
class SkyModelDelta {
    /**
     * The landscape context change that caused this one, if any.
     */
    var delta: ChangeFlags? = null
    var gradientChanged = false
    var whiteAlphaChanged = false
    var scaleChanged = false
    var offsetChanged = false
    var sunVisibilityChanged = false
    var nightChanged = false

    val landscapeDelta: ChangeFlags?
        get() = delta

    val landscapeChanged: Boolean
        get() = delta != null

    val modelChanged: Boolean
        get() = changed

    val allChanged: Boolean
        get() = delta?.allChanged == true
    /**
     * The gradient computed since the last validation, if any.
     */
    var gradientPoints: ArrayList<GradientControlPoint>? = null

    /**
     * True when the landscape context or the sky's size, offset or white alpha changed.
     */
    val changed: Boolean
        get() = delta != null || scaleChanged || offsetChanged || whiteAlphaChanged

    override fun toString(): String =
        "gradient=$gradientChanged, whiteAlpha=$whiteAlphaChanged, scale=$scaleChanged, offset=$offsetChanged"
}
