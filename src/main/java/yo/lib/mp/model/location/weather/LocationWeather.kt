package yo.lib.mp.model.location.weather

/**
 * The weather of a location: current and forecast.
 */
class LocationWeather {
    @JvmField
    val current = CurrentWeather()

    @JvmField
    val forecast = ForecastWeather()
}
