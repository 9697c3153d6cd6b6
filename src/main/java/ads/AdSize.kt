package ads

import android.content.Context

/**
 * Size of an ad slot in dp, wrapping the ad network's own size object.
 */
abstract class AdSize(val native: Any) {
    @JvmField
    var width = 0

    @JvmField
    var height = 0

    /** The slot's height in pixels on this device. */
    abstract fun getSizeInPixels(context: Context): Int

    fun heightFor(context: Context): Int = getSizeInPixels(context)
}
