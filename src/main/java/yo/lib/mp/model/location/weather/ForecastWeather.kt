package yo.lib.mp.model.location.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import time.TimeUtils
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.util.findForecastIntervalsFor

/**
 * The forecast of a location: intervals in time order, read from a "forecast" response.
 */
class ForecastWeather : WeatherUpdater("forecast") {
    @JvmField
    val onChange = Signal<Any?>()

    private val intervals = ArrayList<WeatherInterval>()

    val forecastIntervals: List<WeatherInterval>
        get() = intervals

    fun have(): Boolean = intervals.isNotEmpty()

    /** The provider of the long-term forecast shown; null while there is none. */
    val lastResponseLongtermProviderId: String?
        get() = lastResponseProviderId

    /** When the long-term forecast shown was downloaded; 0 while none was. */
    val downloadLongtermGmt: Long
        get() = downloadGmt

    /**
     * An interval without "finish" lasts until the next one starts; the last one until the
     * "finish" of the intervals node.
     */
    fun reflectJson(json: JsonObject?) {
        intervals.clear()
        val node = JsonUtils.getObject(json, "intervals")
        val list = JsonUtils.getArray(node, "interval")
        if (list != null) {
            val lastFinish = TimeUtils.parseTime(JsonUtils.getString(node, "finish"))
            for (i in list.indices) {
                val item = list[i] as? JsonObject ?: continue
                val start = TimeUtils.parseTime(JsonUtils.getString(item, "start"))
                var end = TimeUtils.parseTime(JsonUtils.getString(item, "finish"))
                if (TimeUtils.isNaN(end)) {
                    end = if (i + 1 < list.size) {
                        TimeUtils.parseTime(JsonUtils.getString(list[i + 1], "start"))
                    } else lastFinish
                }
                val interval = WeatherInterval(start, end)
                interval.weather.reflectJson(item, "forecast")
                intervals.add(interval)
            }
        }
        onChange.fire()
    }

    public override fun reflectRecord(record: WeatherCacheRecord?) {
        reflectJson(record?.json)
    }

    fun findForecastIntervals(from: Long, to: Long): List<WeatherInterval> {
        return findForecastIntervalsFor(intervals, from, to)
    }

    /**
     * The index of the interval holding [gmt], -1 when the forecast does not cover it.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        return intervals.indexOfFirst { gmt >= it.start && gmt < it.end }
    }

    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        val index = findForecastPointIndexForGmt(gmt)
        return if (index == -1) null else intervals[index]
    }

    /**
     * How many days (GMT) the forecast touches, from the day of its first interval to the day its
     * last one ends in; 0 without a forecast.
     */
    fun findForecastDayCount(): Int {
        if (intervals.isEmpty()) return 0
        val day = 86400000L
        val first = intervals.first().start / day
        val last = (intervals.last().end - 1) / day
        return (last - first + 1).toInt()
    }

    /**
     * Whether rain, snow or a thunderstorm is forecast from now to the end of the location's
     * local day (the next 24 hours while the location's time zone is unknown).
     */
    fun checkPrecipitationToday(): Boolean {
        val now = TimeUtils.currentTimeMillis()
        val info = request?.locationId?.let { LocationInfoCollection.getOrNull(it) }
        val end = if (info == null) now + 86400000L else {
            val localDayEnd = TimeUtils.startOfDay(TimeUtils.toLocalTime(now, info.timeZone)) + 86400000L
            TimeUtils.localToGmt(localDayEnd, info.timeZone)
        }
        return findForecastIntervals(now, end).any {
            val sky = it.weather.sky
            sky.precipitation.have() || sky.thunderstorm.have()
        }
    }

    /**
     * NaN when no interval holds [gmt].
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        val interval = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        return interval.weather.temperature.value
    }
}
