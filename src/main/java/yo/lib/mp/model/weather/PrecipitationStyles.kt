package yo.lib.mp.model.weather

/**
 * How rain and snow of each intensity ("light", "regular", "heavy") are drawn: the density of
 * the falling particles and their alpha.
 */
object PrecipitationStyles {
    class Style(val density: Float, val alpha: Float)

    @JvmField
    val RAIN = mapOf(
        "light" to Style(0.3f, 0.6f),
        "regular" to Style(0.6f, 0.8f),
        "heavy" to Style(1f, 1f)
    )

    @JvmField
    val SNOW = mapOf(
        "light" to Style(0.25f, 0.8f),
        "regular" to Style(0.5f, 0.9f),
        "heavy" to Style(1f, 1f)
    )
}
