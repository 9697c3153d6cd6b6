package app

import settings.AppSettings

/**
 * The device screen's density level, as the index of its bucket: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi,
 * 4 xxhdpi, 5 xxxhdpi (the nearest bucket at or below the screen's dpi).
 */
object Screen {
    private val BUCKET_DPI = intArrayOf(120, 160, 240, 320, 480, 640)

    @JvmStatic
    fun density(): Int {
        val dpi = AppSettings.dpi
        var level = 0
        for (i in BUCKET_DPI.indices) {
            if (dpi >= BUCKET_DPI[i]) level = i
        }
        return level
    }
}
