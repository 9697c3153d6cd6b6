/*
 * Checks how a WeatherCacheRecord judges freshness from its JSON, and how WeatherCache hands out
 * records. Each record is built for a request and given a response whose downloadTime lies a
 * chosen age in the past, with an optional nextUpdateTime relative to now. Freshness has two
 * levels: a record that is not updated is due for a reload, and an expired record is the later,
 * stronger state.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCacheRecordTest {
    private val minute = 60000L

    /**
     * downloadTime is now minus downloadAgo. nextUpdateTime, when given, is now plus nextUpdateIn,
     * so a negative value puts it in the past.
     */
    private fun response(downloadAgo: Long, nextUpdateIn: Long? = null): JsonObject {
        val now = TimeUtils.now()
        val map = mutableMapOf<String, kotlinx.serialization.json.JsonElement>(
            "downloadTime" to JsonPrimitive(TimeUtils.formatTime(now - downloadAgo))
        )
        if (nextUpdateIn != null) {
            map["nextUpdateTime"] = JsonObject(mapOf("value" to JsonPrimitive(TimeUtils.formatTime(now + nextUpdateIn))))
        }
        return JsonObject(map)
    }

    private fun record(requestId: String, json: JsonObject?): WeatherCacheRecord {
        val record = WeatherCacheRecord(WeatherRequest("2643743", requestId, null))
        if (json != null) record.setJson(json)
        return record
    }

    @Test
    fun freshnessFollowsAgesOfTheRequestKind() {
        val empty = record("current", null)
        assertFalse(empty.isWeatherLoaded)
        assertFalse(empty.isUpdated)
        assertTrue(empty.isExpired)

        // For current weather, a record 5 minutes old is up to date, one 20 minutes old is due for
        // a reload, and one 4 hours old is expired.
        val fresh = record("current", response(5 * minute))
        assertTrue(fresh.isWeatherLoaded && fresh.isUpdated && !fresh.isExpired)

        // Past the update age a reload is due, but the weather is still shown.
        val stale = record("current", response(20 * minute))
        assertTrue(!stale.isUpdated && !stale.isExpired)
        assertTrue(record("current", response(4 * 60 * minute)).isExpired)

        // The same age is fresh for a forecast; the server's next update time wins over the age.
        assertTrue(record("forecast", response(20 * minute)).isUpdated)
        // Three hours old but with the next update 10 minutes ahead, the forecast still counts as
        // up to date. Ten minutes old but with the next update a minute past, it does not.
        assertTrue(record("forecast", response(3 * 60 * minute, 10 * minute)).isUpdated)
        assertFalse(record("forecast", response(10 * minute, -minute)).isUpdated)

        // A failed reload keeps the loaded weather but asks for another reload.
        fresh.setError("timeout")
        assertTrue(fresh.isWeatherLoaded && !fresh.isUpdated)
    }

    @Test
    fun cacheCreatesRecordsOnlyWhenAsked() {
        val cache = WeatherCache()
        val request = WeatherRequest("2643743", "current", "yrno")
        // No record exists until one is asked for with create set to true, and asyncRequestRecord
        // neither creates one nor calls back.
        assertNull(cache.getRecord(request, false))
        var found: WeatherCacheRecord? = null
        cache.asyncRequestRecord(request) { found = it }
        assertNull(found)
        val created = cache.getRecord(request, true)
        // Records are found by the request's values: a new, equal request gets the same record,
        // while another request id finds none.
        assertSame(created, cache.getRecord(WeatherRequest("2643743", "current", "yrno"), false))
        assertNull(cache.getRecord(WeatherRequest("2643743", "forecast", "yrno"), false))
        // Once the record exists, the callback receives it before the call returns, since no
        // looper is pumped here.
        cache.asyncRequestRecord(request) { found = it }
        assertSame(created, found)
    }
}
