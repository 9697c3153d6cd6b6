package display

import system.AppHolder

/** The screen's full size in pixels, in the current orientation. */
object ScreenInfo {
    @JvmStatic
    fun getScreenRealWidth(): Int = DensityUtils.getScreenSize(AppHolder.get().context)[0]

    @JvmStatic
    fun getScreenRealHeight(): Int = DensityUtils.getScreenSize(AppHolder.get().context)[1]
}
