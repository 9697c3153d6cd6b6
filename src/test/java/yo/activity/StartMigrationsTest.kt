package yo.activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.database.OptionsDatabase
import yo.lib.mp.model.weather.WeatherManager

/**
 * The program's start runs the migrations an upgrade needs: the weather providers that an older
 * version kept with the geo location move to the weather settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class StartMigrationsTest {
    @Test
    fun theStartMovesTheGeoLocationsProvidersToTheWeatherSettings() {
        // what an older version left in the options database
        OptionsDatabase(RuntimeEnvironment.getApplication(), MpOptionsDatabaseAccess.FILE_NAME).propertyQueries
            .put("location", """{"geo":{"currentProviderId":"yr.no","forecastProviderId":"foreca"}}""")

        val program = ProgramStart()
        assertEquals("yr.no", WeatherManager.getProviderId("current"))
        assertEquals("foreca", WeatherManager.getProviderId("forecast"))
        assertNull(YoModel.locationManager.geoLocationInfo.getProviderId("current"))
        program.stubs.stop()
    }
}
