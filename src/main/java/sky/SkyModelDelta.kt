package sky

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

    override fun toString(): String =
        "gradient=$gradientChanged, whiteAlpha=$whiteAlphaChanged, scale=$scaleChanged, offset=$offsetChanged"
}
