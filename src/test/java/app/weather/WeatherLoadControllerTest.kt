/*
 * Checks that loading weather for a location id goes to the stub servers started in setUp and
 * marks the id as loading. On completion the controller fires loadSignal with that id and keeps
 * the weather for getWeather. setUp also puts a location info with server id 3413829 into the
 * shared collection, and the test requests it as gn:3413829.
 */
package app.weather

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import testutil.startStubServers
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class WeatherLoadControllerTest {
    private lateinit var stubs: StubServers

    @Before
    fun setUp() {
        stubs = startStubServers()
        LocationInfoCollection.put(LocationInfo.parseJsonString("""{"server":{"id":"3413829","name":"Reykjavik","latitude":"64.14","longitude":"-21.90"}}"""))
    }

    @After
    fun tearDown() {
        // Stops the stub servers after every test, whether the test passed or not.
        stubs.stop()
    }

    @Test
    fun favoriteLocationWeatherLoadsAndSignalsItsId() {
        val controller = WeatherLoadController()
        val loaded = ArrayList<Any?>()
        controller.loadSignal.addLambda { loaded.add(it) }
        // Nothing is held for the id before the first load.
        assertNull(controller.getWeather("gn:3413829"))

        controller.loadWeather("gn:3413829")
        assertTrue(controller.isLoading("gn:3413829"))
        // Idles the Robolectric main looper in 10 ms steps until the signal arrives or 10 seconds
        // pass. If the deadline passes, the list check below fails.
        val deadline = System.currentTimeMillis() + 10000
        while (loaded.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(listOf<Any?>("gn:3413829"), loaded)
        // Once the signal has fired, the id is neither loading nor in error, and its weather is
        // marked updated.
        assertFalse(controller.isLoading("gn:3413829"))
        assertFalse(controller.hasLoadError("gn:3413829"))
        val weather = controller.getWeather("gn:3413829")
        assertNotNull(weather)
        assertTrue(weather!!.isUpdated)
        // the list shows the number alone, e.g. "+5"
        assertTrue(weather.temperature, weather.temperature.matches(Regex("[+-]?\\d+")))
        controller.dispose()
    }
}
