/*
 * Holds one weather observation and converts it to and from WorkManager Data under fixed keys.
 * ReportWeatherWorker.enqueue writes it with toWorkData, and the worker reads it back with
 * fromWorkData.
 */
package yo.host.worker

import androidx.work.Data

class WeatherData {
    var weather: String = ""
    var holdFor = 0L
    var utcObserved = 0L
    var lat: Double = 0.0
    var lon: Double= 0.0
    var altitude = 0.0
    /**
     * NaN marks an unset accuracy, and sendWeather drops NaN values before sending.
     */
    var accuracy: Float = Float.NaN
    var locationId: String? = null

    fun toWorkData(): Data {
        return Data.Builder()
            .putString("weather", weather)
            .putLong("utc_observed", utcObserved)
            .putDouble("lat", lat)
            .putDouble("lon", lon)
            .putDouble("altitude", altitude)
            .putFloat("accuracy", accuracy)
            .putLong("holdFor", holdFor)
            .also { if (locationId != null) it.putString("locationId", locationId) }
            .build()
    }

    companion object {
        fun fromWorkData(data: Data): WeatherData {
            val weatherData = WeatherData()
            weatherData.weather = data.getString("weather") ?: ""
            weatherData.holdFor = data.getLong("holdFor", 0)
            weatherData.utcObserved = data.getLong("utc_observed", 0)
            weatherData.lat = data.getDouble("lat", 0.0)
            weatherData.lon = data.getDouble("lon", 0.0)
            weatherData.altitude = data.getDouble("altitude", 0.0)
            // A missing accuracy reads back as 0f, not NaN, so this default differs from the
            // field's initial value.
            weatherData.accuracy = data.getFloat("accuracy", 0f)
            // This stays null when toWorkData found no locationId, because that key is only
            // written when the field is non-null.
            weatherData.locationId = data.getString("locationId")
            return weatherData
        }
    }
}
