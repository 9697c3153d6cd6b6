package yo.lib.mp.model.weather

/**
 * One forecast interval, GMT times in ms; [end] is exclusive.
 */
class WeatherInterval(
    val start: Long,
    val end: Long
) {
    val weather = MomentWeather()
}
