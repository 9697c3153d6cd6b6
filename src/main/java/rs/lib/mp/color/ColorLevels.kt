package rs.lib.mp.color

/**
 * A colour as hue, saturation and level (its HSL lightness, 0..1).
 */
class ColorLevels : Hsl() {
    var level: Float
        get() = l
        set(value) {
            l = value
        }
}

object ColorLevelsUtil {
    fun toLevels(color: Int, levels: ColorLevels) {
        ColorUtil.rgbToHsl(color, levels)
    }

    fun fromLevels(levels: ColorLevels): Int = ColorUtil.hslToRgb(levels)
}
