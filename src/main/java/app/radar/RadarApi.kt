package app.radar

/**
 * The radar data sets that the radar server offers. [getDataKey] names the set in the server's
 * capabilities; high-resolution sets are the regional radars.
 */
enum class RadarApi(private val dataKey: String, val isHighRes: Boolean) {
    RALLELIX_PRECIP_FORECAST("precip-forecast", false),
    RALLELIX_PRECIP_FORECAST_15MIN("precip-forecast-15min", false),
    RALLELIX_EU_RADAR("radar-eu", true),
    RALLELIX_NA_RADAR("radar-na", true),
    RALLELIX_JAPAN_RADAR("radar-jp", true),
    RALLELIX_AUSTRALIA_RADAR("radar-au", true);

    fun getDataKey(): String = dataKey

    /** The key under which the capabilities describe this set. */
    fun id(): String = dataKey
}
