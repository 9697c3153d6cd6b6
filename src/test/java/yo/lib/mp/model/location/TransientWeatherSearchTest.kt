package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.registerMainThread
import time.TimeUtils
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

@RunWith(RobolectricTestRunner::class)
class TransientWeatherSearchTest {
    private lateinit var manager: LocationManager

    private fun place(id: String, lat: Double, lon: Double): LocationInfo {
        val info = LocationInfo.parseJsonString("""{"server":{"id":"$id","name":"p$id","latitude":"$lat","longitude":"$lon"}}""")
        LocationInfoCollection.put(info)
        return info
    }

    private fun record(id: String, downloadAgoMin: Long): WeatherCacheRecord {
        val request = manager.createWeatherRequest("gn:$id", "current")
        val record = WeatherManager.getCache().getRecord(request, true)
        record.setJson(JsonObject(mapOf("downloadTime" to JsonPrimitive(TimeUtils.formatTime(TimeUtils.now() - downloadAgoMin * 60000L)))))
        return record
    }

    private fun find(): WeatherCacheRecord? {
        var result: WeatherCacheRecord? = null
        manager.findBestTransientWeatherRecord("current") { result = it }
        return result
    }

    @Before
    fun setUp() {
        registerMainThread()
        manager = LocationManager()
        // visited: a far place, then a place 6 km from here, then here
        val far = place("9103", 51.5, -0.1)
        val near = place("9102", 48.90, 2.30)
        val here = place("9101", 48.85, 2.35)
        for (info in listOf(far, near, here)) {
            val p = info.earthPosition
            manager.geoLocationMonitor.locationInfoKnown(p.latitude, p.longitude, Double.NaN, 10f, info)
        }
    }

    @Test
    fun nearbyPlacesLendTheirWeatherAndFarOnesDoNot() {
        // nothing cached here: the nearby place's up-to-date weather serves
        val near = record("9102", 5)
        assertSame(near, find())

        // the nearby weather is due for an update but not expired: still better than nothing,
        // while the far place's fresh weather never serves
        val stale = record("9102", 30)
        record("9103", 1)
        assertSame(stale, find())

        // expired nearby weather does not serve
        record("9102", 5 * 60)
        assertNull(find())

        // fresh weather of the place itself wins
        val here = record("9101", 1)
        assertSame(here, find())
    }

    @Test
    fun withoutAnyVisitedPlaceHomeWeatherIsLookedUp() {
        val empty = LocationManager()
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2640729","name":"Oxford"}}"""))
        var result: WeatherCacheRecord? = WeatherCacheRecord(empty.createWeatherRequest("#home", "current"))
        empty.findBestTransientWeatherRecord("current") { result = it }
        assertNull(result)
    }
}
