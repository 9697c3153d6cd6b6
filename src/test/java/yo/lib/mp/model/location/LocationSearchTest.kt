/*
 * Exercises place search and location info downloads against the StubServers started before each
 * test: search by name, lookup by coordinates, IP detection of home, and a lookup that fails. Each
 * download task is run to the end with runToFinish. A successful one leaves its LocationInfo in
 * the shared LocationInfoCollection, which later checks read back.
 */
package yo.lib.mp.model.location

import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.net.HttpError
import stubs.server.StubServers
import testutil.runToFinish
import testutil.startStubServers
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class LocationSearchTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubServers()
    }

    @After
    fun tearDown() {
        stubs.stop()
    }

    @Test
    fun placeIsFoundByNameAndItsInfoLoaded() {
        // The URL is built from the location server address, the query, the language, the count 20
        // and the search mode, and the answer is a JSON array of hits.
        val url = LocationServer.composeLocationSearchUrl(YoServer.getLocationServerUrl(), "lond", "en", 20, "full_search")
        val search = JsonDownloadTask(url)
        runToFinish(search)
        val first = search.getJsonArray()!![0] as JsonObject
        assertEquals("London, United Kingdom", JsonUtils.getString(first, "value"))

        // The geoname_id of the first hit feeds the info download, and the collection then returns
        // the very same object under its gn: id.
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(JsonUtils.getString(first, "geoname_id")!!))
        runToFinish(task)
        assertTrue(task.isSuccess)
        val info = task.info!!
        assertSame(info, LocationInfoCollection.get("gn:2643743"))
        assertEquals("London", info.formatTitle())
        assertEquals("GB", info.findCountryCode())
        assertEquals(51.51, info.earthPosition.latitude, 0.001)
        assertFalse(info.isUsa)
    }

    @Test
    fun placeAtCoordinatesIsTheNearestAndADistrictResolvesToItsCity() {
        // With coordinates instead of an id, the answer is a district whose city id differs from
        // its own.
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(40.78f, -73.96f))
        runToFinish(task)
        val info = task.info!!
        assertEquals("gn:5125771", info.id)
        assertTrue(info.serverInfo.isDistrict)
        assertEquals("gn:5128581", info.resolveCityId())
        assertTrue(info.isUsa)
        // The time zone is a float, -5 for this place.
        assertEquals(-5f, info.timeZone)
    }

    @Test
    fun ipDetectionGivesHomeUnlessAFixedHomeWasChosen() {
        val manager = LocationManager()
        // before anything is known, home is the built-in place, written like every other id
        assertEquals("gn:2640729", manager.resolveHomeId())
        // IP detection finishes on the main looper, so the loop idles it until the task ends or 10
        // seconds pass.
        val task = manager.startIpLocationDetectTask()
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val ipId = manager.ipLocationInfo!!.locationId!!
        assertEquals(ipId, task.info!!.id)
        // Once the IP location is known, home resolves to it.
        assertEquals(ipId, manager.resolveHomeId())
        // a known place chosen by the user wins over the IP guess
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"2640729","name":"Oxford"}}"""))
        // Oxford is put into the collection first, so the fixed home id names a known place.
        manager.fixedHomeId = "gn:2640729"
        assertEquals("gn:2640729", manager.resolveId("#home"))
    }

    @Test
    fun unknownPlaceFailsWithoutInfo() {
        // An id the server does not know ends in an HTTP 404 with no info, and nothing is stored
        // under its gn: id.
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest("999999999"))
        runToFinish(task)
        assertFalse(task.isSuccess)
        assertEquals(404, (task.error as HttpError).code)
        assertNull(task.info)
        assertNull(LocationInfoCollection.getOrNull("gn:999999999"))
    }
}
