package app.services

import yo.app.R
import yo.lib.mp.model.ui.WeatherIconPicker

/**
 * Drawable ids of the colour weather icon set that widgets and the notification draw: the set's
 * icons are `weather_icons_color_large_00` on, in [WeatherIconPicker]'s index order, so
 * [defaultIcon] + index is the icon of that index. The "shape" and "colorBright" icon sets swap a
 * few icons for variants; no separate variant art is in the tree, so each variant is the colour
 * icon itself.
 */
object IconConstants {
    /** The icon of index 0; the set's icons follow it. */
    @JvmField
    val defaultIcon = R.drawable.weather_icons_color_large_00

    private fun icon(index: Int): Int = defaultIcon + index

    private val clearNight = icon(WeatherIconPicker.NIGHT_OFFSET)

    @JvmField val shapeOriginalIcon = icon(0)
    @JvmField val shapeReplacementIcon = icon(0)

    @JvmField val firstColorIcon = icon(0)
    @JvmField val firstBrightIcon = icon(0)
    @JvmField val secondColorIcon = icon(1)
    @JvmField val secondBrightIcon = icon(1)
    @JvmField val thirdColorIcon = icon(2)
    @JvmField val thirdBrightIcon = icon(2)
    @JvmField val fourthColorIcon = clearNight
    @JvmField val fourthBrightIcon = clearNight
    @JvmField val fifthColorIcon = clearNight + 1
    @JvmField val fifthBrightIcon = clearNight + 1
    @JvmField val sixthColorIcon = clearNight + 2
    @JvmField val sixthBrightIcon = clearNight + 2

    /** Icons in this range share one bright form; with no variant art it is the light-rain icon alone. */
    @JvmField val rangeStartColorIcon = icon(6)
    @JvmField val rangeEndColorIcon = icon(6)
    @JvmField val rangeBrightIcon = icon(6)

    @JvmField val lastColorIcon = icon(15)
    @JvmField val lastBrightIcon = icon(15)
}
