package app.device

/**
 * Colours read from a theme style, one per requested attribute, in the order asked for.
 * [value] and [color] are the first of them; the named ones are 0 when not requested.
 */
class ThemeColors(private val colors: IntArray, attrs: IntArray) {
    @JvmField
    val value: Int = colors.firstOrNull() ?: 0

    @JvmField
    val color: Int = value

    @JvmField
    val accentColor: Int = pick(attrs, android.R.attr.colorAccent)

    @JvmField
    val textColor: Int = pick(attrs, android.R.attr.textColorPrimary)

    private fun pick(attrs: IntArray, attr: Int): Int {
        val index = attrs.indexOf(attr)
        return if (index < 0) 0 else colors[index]
    }

    /** A forecast widget cell's background: its colour and opacity (0..1). */
    class Colors(@JvmField val textColor: Int, @JvmField val alpha: Float)

    companion object {
        /**
         * The background of a forecast widget cell under the widget's theme: the light theme
         * draws white cells, the others the widget's colour; a [current] cell (selected day,
         * now) is a fifth more opaque.
         */
        @JvmStatic
        fun forSettings(settings: app.forecast.WidgetSettings, current: Boolean): Colors {
            val color = if (settings.theme == yo.widget.WidgetConfig.ThemeType.THEME_LIGHT) 0xffffff else settings.accentColor
            val alpha = if (current) minOf(1f, settings.backgroundAlpha + 0.2f) else settings.backgroundAlpha
            return Colors(color, alpha)
        }
    }
}
