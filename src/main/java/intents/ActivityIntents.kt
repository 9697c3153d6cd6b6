package intents

import android.content.Intent

/**
 * Intents of the settings screens a location's weather settings open: the choice of weather
 * station (current weather source) and the location's properties, for the location [locationId].
 */
object ActivityIntents {
    const val EXTRA_LOCATION_ID = "locationId"
    private const val PACKAGE = "yo.app"

    /** The screen a view model asks for: the activity that takes [uri] (an editor), with [args]. */
    @JvmStatic
    fun createIntent(context: android.content.Context, uri: android.net.Uri, args: android.os.Bundle): Intent =
        Intent(Intent.ACTION_EDIT, uri).setPackage(context.packageName).putExtras(args)

    /** The sky editor's result: the landscape it saved. */
    @JvmStatic
    fun fromIntent(data: Intent): skyeraser.SkyEraserResult =
        skyeraser.SkyEraserResult(data.getStringExtra("landscapeId") ?: data.dataString)

    @JvmStatic
    fun forStation(locationId: String?): Intent =
        Intent().setClassName(PACKAGE, "yo.weather.ui.mp.CurrentWeatherSettingsActivity")
            .putExtra(EXTRA_LOCATION_ID, locationId)

    @JvmStatic
    fun forLocation(locationId: String?): Intent =
        Intent().setClassName(PACKAGE, "yo.location.ui.mp.search.LocationPickerActivity")
            .putExtra(EXTRA_LOCATION_ID, locationId)
}
