package yo.lib.mp.model.weather.util

import yo.lib.mp.model.weather.WeatherInterval

/**
 * Returns the intervals intersecting with the [from, to) interval
 */
fun findForecastIntervalsFor(intervals: List<WeatherInterval>, from: Long, to: Long): List<WeatherInterval> {
    val result = ArrayList<WeatherInterval>()
    for (interval in intervals) {
        // Half-open overlap test: an interval ending exactly at from, or starting exactly at to,
        // is excluded because it only touches the range.
        if (interval.end <= from || interval.start >= to) continue
        result.add(interval)
    }
    return result
}
