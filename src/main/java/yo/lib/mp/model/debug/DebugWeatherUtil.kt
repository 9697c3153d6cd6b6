/*
 * Rewrites the time fields of weather JSON documents so that stored debug data looks current. Each
 * function starts from a mutable map of its input and computes one millisecond offset. It adds
 * that offset to every parsed time it touches, writes the formatted value back, and returns a new
 * JsonObject. The current document is offset by the gap between the server time and its
 * observation time. The forecast is offset so that its first interval lines up with a floored
 * local now.
 */
package yo.lib.mp.model.debug

import time.TimeUtils
import collections.CollectionUtils
import collections.EventParams
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils as NativeCategoryRepository

object DebugWeatherUtil {
    /**
     * The shift is serverTime minus observationTime.value. For example, server 12:00 and
     * observation 10:00 give +2 h, which moves downloadTime from 09:30 to 11:30. Only downloadTime
     * and updateTime.value are shifted, and observationTime stays as it was. If updateTime is
     * absent, checkNotNull throws IllegalStateException.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, serverTime: Long): JsonObject {
        val result = EventParams.toMutableMap(json)
        val observationTime = TimeUtils.parseTime(NativeCategoryRepository.getString(NativeCategoryRepository.getObject(json, "observationTime"), "value"))
        val timeShift = serverTime - observationTime
        val downloadTime = TimeUtils.parseTime(NativeCategoryRepository.getString(json, "downloadTime"))
        val newDownloadTime = downloadTime + timeShift
        NativeCategoryRepository.putString(result, "downloadTime", TimeUtils.formatTime(newDownloadTime))
        val updateTime = TimeUtils.parseTime(NativeCategoryRepository.getString(NativeCategoryRepository.getObject(json, "updateTime"), "value"))
        val newUpdateTime = updateTime + timeShift
        // updateTime gets its own map because result still holds the unshifted nested object until
        // the put below replaces it.
        val updateObject = EventParams.toMutableMap(checkNotNull(NativeCategoryRepository.getObject(json, "updateTime")))
        NativeCategoryRepository.putString(updateObject, "value", TimeUtils.formatTime(newUpdateTime))
        result.put("updateTime", JsonObject(updateObject))
        return JsonObject(result)
    }

    /**
     * Returns null for a null input. The first interval's start sets the offset, so an empty
     * interval array fails at index 0, and a missing intervals or interval key fails in
     * checkNotNull.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(forecastDom: JsonObject?, shiftHours: Float): JsonObject? {
        if (forecastDom == null) return null
        val result = EventParams.toMutableMap(forecastDom)
        val intervals = checkNotNull(NativeCategoryRepository.getObject(forecastDom, "intervals"))
        val intervalsResult = EventParams.toMutableMap(intervals)
        result.put("intervals", JsonObject(intervalsResult))

        val intervalList = checkNotNull(NativeCategoryRepository.getArray(intervals, "interval"))
        val intervalListResult = CollectionUtils.toMutableList(intervalList)
        // The list is emptied and put under intervals here, then refilled with shifted intervals
        // in the loop below.
        intervalListResult.clear()
        NativeCategoryRepository.putElement(intervalsResult, "interval", JsonArray(intervalListResult))
        val firstIntervalStart = NativeCategoryRepository.getString(intervalList[0] as JsonObject, "start")
        val initialForecastStartTime = TimeUtils.parseTime(firstIntervalStart)
        val serverTime = TimeUtils.floorTime(TimeUtils.localNow(shiftHours))

        // Float hours become milliseconds, truncated toward zero, so 1.5 h gives 5400000.
        val hoursShiftInMillis = (3600000L * shiftHours).toLong()
        // Places the first interval shiftHours before the floored now. For example, now 14:00, a
        // first start of 10:00 and shiftHours 2 give +2 h, which moves that start to 12:00.
        val timeShiftInMillis = serverTime - TimeUtils.floorTime(initialForecastStartTime) - hoursShiftInMillis
        for (i in 0 until intervalList.size) {
            val interval = intervalList[i] as JsonObject
            val start = TimeUtils.parseTime(NativeCategoryRepository.getString(interval, "start"))
            val newStart = start + timeShiftInMillis
            val intervalResult = EventParams.toMutableMap(interval)
            NativeCategoryRepository.putString(intervalResult, "start", TimeUtils.formatTime(newStart))
            intervalListResult.add(JsonObject(intervalResult))
            // finish is optional per interval, and only present values are shifted.
            val finish = NativeCategoryRepository.getString(interval, "finish")
            if (finish != null) {
                NativeCategoryRepository.putString(intervalResult, "finish", TimeUtils.formatTime(TimeUtils.parseTime(finish) + timeShiftInMillis))
            }
        }

        // downloadTime, intervals.finish and the three update-time objects all take the same
        // offset as the intervals, so they keep their spacing relative to the forecast.
        val downloadTime = TimeUtils.parseTime(NativeCategoryRepository.getString(forecastDom, "downloadTime"))
        NativeCategoryRepository.putString(result, "downloadTime", TimeUtils.formatTime(downloadTime + timeShiftInMillis))
        val finishTime = TimeUtils.parseTime(NativeCategoryRepository.getString(intervals, "finish"))
        NativeCategoryRepository.putString(intervalsResult, "finish", TimeUtils.formatTime(finishTime + timeShiftInMillis))

        val updateTime = TimeUtils.parseTime(NativeCategoryRepository.getString(NativeCategoryRepository.getObject(forecastDom, "updateTime"), "value"))
        val newUpdateTime = updateTime + timeShiftInMillis
        val updateTimeResult = EventParams.toMutableMap(checkNotNull(NativeCategoryRepository.getObject(forecastDom, "updateTime")))
        NativeCategoryRepository.putString(updateTimeResult, "value", TimeUtils.formatTime(newUpdateTime))
        result.put("updateTime", JsonObject(updateTimeResult))
        val lastUpdateTime = TimeUtils.parseTime(NativeCategoryRepository.getString(NativeCategoryRepository.getObject(forecastDom, "lastUpdateTime"), "value"))
        val newLastUpdateTime = lastUpdateTime + timeShiftInMillis
        val lastUpdateTimeResult = EventParams.toMutableMap(checkNotNull(NativeCategoryRepository.getObject(forecastDom, "lastUpdateTime")))
        NativeCategoryRepository.putString(lastUpdateTimeResult, "value", TimeUtils.formatTime(newLastUpdateTime))
        result.put("lastUpdateTime", JsonObject(lastUpdateTimeResult))
        val nextUpdateTime = TimeUtils.parseTime(NativeCategoryRepository.getString(NativeCategoryRepository.getObject(forecastDom, "nextUpdateTime"), "value"))
        val newNextUpdateTime = nextUpdateTime + timeShiftInMillis
        val nextUpdateTimeResult = EventParams.toMutableMap(checkNotNull(NativeCategoryRepository.getObject(forecastDom, "nextUpdateTime")))
        NativeCategoryRepository.putString(nextUpdateTimeResult, "value", TimeUtils.formatTime(newNextUpdateTime))
        result.put("nextUpdateTime", JsonObject(nextUpdateTimeResult))
        return JsonObject(result)
    }
}
