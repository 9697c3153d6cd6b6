package system

import core.AppContext

/**
 * The size of the device's display in pixels.
 */
object DisplayInfo {
    val displayWidth: Int
        get() = AppContext.getContext().resources.displayMetrics.widthPixels

    val displayHeight: Int
        get() = AppContext.getContext().resources.displayMetrics.heightPixels
}
