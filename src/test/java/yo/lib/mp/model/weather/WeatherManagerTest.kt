/*
 * Checks shared WeatherManager state around weather loads against local stub servers. It covers
 * which loads count as in flight, the default and named providers, the first-home provider switch
 * and the user's own weather report. WeatherManager is reached through static calls, so the second
 * and third tests put back what they changed.
 */
package yo.lib.mp.model.weather

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServers
import testutil.startStubServers

@RunWith(RobolectricTestRunner::class)
class WeatherManagerTest {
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
    fun aLoadInFlightIsSeenUntilItFinishesAndTheServersProviderBecomesTheDefault() {
        val task = WeatherLoadTask(WeatherRequest("gn:2950159", "current", null).apply { manual = true })
        // Once started but before the looper is pumped, the task is still in flight. isLoading
        // matches only when the location id, request id and provider all match, so the forecast
        // query and the nws query both give false.
        task.start()
        assertFalse(task.isFinished)
        assertTrue(WeatherManager.isLoading("gn:2950159", "current", null))
        assertFalse(WeatherManager.isLoading("gn:2950159", "forecast", null))
        assertFalse(WeatherManager.isLoading("gn:2950159", "current", "nws"))
        // Pumps the main looper every 10 ms, for up to 10 seconds, until the task ends.
        val deadline = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(task.isSuccess)
        // the stub's dew point lies below the air temperature
        val weather = (task.record as yo.lib.mp.model.weather.cache.CurrentWeatherRecord).weather
        assertTrue(weather.dewPoint.value <= weather.temperature.value)
        // Once the task has finished, the load no longer counts as in flight.
        assertFalse(WeatherManager.isLoading("gn:2950159", "current", null))
        // the stub server answers with its own provider when none is asked
        assertEquals("stub", WeatherManager.getDefaultProviderId("current"))
        assertEquals("stub", WeatherManager.getProviderName("current", null))
        assertEquals("National Weather Service", WeatherManager.getProviderName("forecast", "nws"))
        assertNull(WeatherManager.getProviderName("stub"))
    }

    @Test
    fun firstHomeProvidersBecomeTheClientsOnlyWhenTheRemoteConfigSaysSo() {
        // With the switch off, no providers are created. With it on, the choices made on the
        // returned providers reach WeatherManager after apply.
        WeatherManager.firstHomeProviderIsDefault = false
        assertNull(WeatherManager.createFirstHomeWeatherProviders("gn:2950159"))

        WeatherManager.firstHomeProviderIsDefault = true
        val providers = WeatherManager.createFirstHomeWeatherProviders("gn:2950159")!!
        providers.setProvider("current", "metar")
        providers.setProvider("forecast", null)
        WeatherManager.apply()
        assertEquals("metar", WeatherManager.getProviderId("current"))
        // The forecast provider was set to null, so the client does not dictate it.
        assertFalse(WeatherManager.isClientDictatesProvider("forecast"))
        // Restores the shared provider state so later tests start from the defaults.
        WeatherManager.setProviderId("current", null)
        WeatherManager.firstHomeWeatherProviders = null
        WeatherManager.firstHomeProviderIsDefault = false
    }

    @Test
    fun theUsersReportHoldsForItsAgeAndIsKeptInTheSettings() {
        val weather = WeatherManager.userWeather
        // A fresh report starts expired. Selecting rain with a 60,000 ms age and applying makes it
        // valid. A new UserWeather reads the same report back from the settings, and an age of 0
        // expires it at once.
        assertTrue(weather.isExpired())
        weather.setExpirationAgeMs(60000L)
        weather.selectWeatherId(UserWeatherKt.ID_WEATHER_RAIN)
        weather.apply()
        assertFalse(weather.isExpired())

        val reread = UserWeather()
        assertEquals("rain", reread.weatherId)
        assertFalse(reread.isExpired())
        reread.setExpirationAgeMs(0L)
        assertTrue(reread.isExpired())
        // clear removes the stored report, so a new UserWeather has no weather id.
        weather.clear()
        assertNull(UserWeather().weatherId)
    }
}
