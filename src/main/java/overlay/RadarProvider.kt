package overlay

import app.radar.RadarApi

/**
 * Where a radar view's frames come from: a regional radar, the precipitation forecast, or the
 * US weather service's radar (whose frames carry no "now" label).
 */
enum class RadarProvider(val api: RadarApi) {
    NWS_RADAR(RadarApi.RALLELIX_NA_RADAR),
    RALLELIX_NA(RadarApi.RALLELIX_NA_RADAR),
    RALLELIX_EU(RadarApi.RALLELIX_EU_RADAR),
    RALLELIX_JAPAN(RadarApi.RALLELIX_JAPAN_RADAR),
    RALLELIX_AUSTRALIA(RadarApi.RALLELIX_AUSTRALIA_RADAR),
    RALLELIX_FORECAST(RadarApi.RALLELIX_PRECIP_FORECAST);

    companion object {
        /**
         * The provider for a location category and radar api version: api 0 is the weather
         * service's radar for the United States; elsewhere the regional radar, else the forecast.
         */
        fun forCategory(category: LocationCategory, apiVersion: Int): RadarProvider {
            return when (category) {
                LocationCategory.UNITED_STATES -> if (apiVersion == 0) NWS_RADAR else RALLELIX_NA
                LocationCategory.EU -> RALLELIX_EU
                LocationCategory.JAPAN -> RALLELIX_JAPAN
                LocationCategory.AUSTRALIA -> RALLELIX_AUSTRALIA
                LocationCategory.OTHER -> RALLELIX_FORECAST
            }
        }
    }
}
