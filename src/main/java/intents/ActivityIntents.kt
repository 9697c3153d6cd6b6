package intents

import android.content.Intent

/**
 * Intents of the settings screens a location's weather settings open: the choice of weather
 * station (current weather source) and the location's properties, for the location [locationId].
 */
object ActivityIntents {
    const val EXTRA_LOCATION_ID = "locationId"
    private const val PACKAGE = "yo.app"

    @JvmStatic
    fun forStation(locationId: String?): Intent =
        Intent().setClassName(PACKAGE, "yo.weather.ui.mp.CurrentWeatherSettingsActivity")
            .putExtra(EXTRA_LOCATION_ID, locationId)

    @JvmStatic
    fun forLocation(locationId: String?): Intent =
        Intent().setClassName(PACKAGE, "yo.location.ui.mp.search.LocationPickerActivity")
            .putExtra(EXTRA_LOCATION_ID, locationId)
}
