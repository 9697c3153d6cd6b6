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
}
