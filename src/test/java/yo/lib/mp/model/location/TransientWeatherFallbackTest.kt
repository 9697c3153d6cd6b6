/*
 * Checks which weather cache record the deep-find fallback callback passes on, given a fallback
 * record and a record found later, judged by time since download. Here 5 minutes counts as
 * updated, 30 and 40 minutes as due for an update but not expired, and 5 or 6 hours as expired.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class TransientWeatherFallbackTest {
    /**
     * Builds a record for a current weather request whose JSON holds only a download time that
     * many minutes before now.
     */
    private fun record(downloadAgoMin: Long): WeatherCacheRecord {
        val record = WeatherCacheRecord(WeatherRequest("2643743", "current", null))
        val time = TimeUtils.formatTime(TimeUtils.now() - downloadAgoMin * 60000L)
        record.setJson(JsonObject(mapOf("downloadTime" to JsonPrimitive(time))))
        return record
    }

    /**
     * Runs the callback once with the found record and returns what it passed on, or null if it
     * passed nothing.
     */
    private fun pick(fallback: WeatherCacheRecord?, found: WeatherCacheRecord?): WeatherCacheRecord? {
        var result: WeatherCacheRecord? = null
        LocationManagerDeepFindFallbackCallback({ result = it }, fallback).run(found)
        return result
    }

    @Test
    fun updatedRecordThenUnexpiredFallbackThenAnyDownloadedFallback() {
        val updated = record(5)
        val stale = record(30)
        val otherStale = record(40)
        val expired = record(5 * 60)
        val otherExpired = record(6 * 60)

        // an updated older record wins over the fallback
        assertSame(updated, pick(stale, updated))
        // else the unexpired fallback, then the unexpired older record
        assertSame(stale, pick(stale, otherStale))
        assertSame(otherStale, pick(expired, otherStale))
        // expired on both sides: the fallback still serves
        assertSame(expired, pick(expired, otherExpired))
        assertSame(otherExpired, pick(otherExpired, null))
        // Without a fallback, an expired found record is not passed on.
        assertNull(pick(null, expired))
        assertNull(pick(null, null))
    }
}
