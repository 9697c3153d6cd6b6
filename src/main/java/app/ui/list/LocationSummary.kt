/*
 * Formats where a location's weather comes from: the current source is its station's name or else
 * a provider's name, and the summary joins it with the forecast provider or falls back to a
 * localized Default.
 */
package app.ui.list

import android.text.SpannableStringBuilder
import stations.StationUtils
import i18n.Strings
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class LocationSummary(private val locationInfo: LocationInfo) {

    private fun getProviderName(providerId: String?): String {
        // An unset provider means the default one; an id WeatherManager can't name yields an empty
        // string.
        return if (providerId == null) {
            Strings.get("Default")
        } else WeatherManager.getProviderName(providerId) ?: ""
    }

    fun buildCurrentSourceText(): CharSequence {
        val builder = SpannableStringBuilder()
        val providerId = locationInfo.getProviderId("current")
        val station = locationInfo.stationInfo
        if (station != null) {
            builder.append(StationUtils.getStationName(station))
        } else {
            builder.append(getProviderName(providerId))
        }
        return builder
    }

    fun buildSourceSummary(): CharSequence {
        val b = SpannableStringBuilder()
        val forecastProviderId: String? = locationInfo.getProviderId("current")
        val weekProviderId: String? = locationInfo.getProviderId("forecast")
        // Example: with no station, no current provider and forecast provider p, the result is
        // Default, a slash, then p's name.
        if (forecastProviderId == null && weekProviderId == null && locationInfo.stationInfo == null) {
            b.append(Strings.get("Default"))
        } else {
            b.append(buildCurrentSourceText())
            b.append(" / ")
            b.append(getProviderName(weekProviderId))
        }
        return b
    }
}
