package theme

/**
 * Colours of the app's custom notifications for a notification theme (NotificationOptions.theme):
 * "default" keeps the system's colours (all null), "day" is dark text on white and "night" light
 * text on black. The top line is the title, the bottom line the text.
 */
class ThemePalette private constructor(
    @JvmField val theme: String,
    @JvmField val backgroundColor: Int?,
    @JvmField val topColor: Int?,
    @JvmField val bottomColor: Int?
) {
    @JvmField
    val titleColor: Int? = topColor

    @JvmField
    val textColor: Int? = bottomColor

    companion object {
        @JvmStatic
        fun forTheme(theme: String?): ThemePalette = when (theme) {
            "day" -> ThemePalette("day", 0xFFFFFFFF.toInt(), 0xFF212121.toInt(), 0xFF616161.toInt())
            "night" -> ThemePalette("night", 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFFBDBDBD.toInt())
            else -> ThemePalette("default", null, null, null)
        }

        @JvmStatic
        fun fromTheme(theme: String?): ThemePalette = forTheme(theme)
    }
}
