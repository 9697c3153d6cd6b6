/*
 * Checks, through the settings screens, that picking a current-weather provider for a home that
 * has a station stores the choice on the home location and not globally. WeatherSettingsActivity
 * starts CurrentWeatherSettingsActivity for a result; the test builds that child from the captured
 * intent, clicks a list row, and hands the result back so the parent refreshes its summary. The
 * same choice is reached three ways: from the property after confirming, from the property again,
 * and through LocationWeatherSettingsActivity. After each, WeatherManager's global provider must
 * stay null while ProgramStart's recorded requests name the chosen provider.
 */
package yo.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.LocationWeatherSettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.view.PropertyView
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class CurrentWeatherProviderTest {
    /**
     * The list is found by position as the first child under android.R.id.content; any other
     * layout there makes the cast fail.
     */
    private fun list(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView

    /** The row of [providerId] in the current weather's list. */
    private fun row(providerId: String) = CurrentWeatherSettingsActivity.PROVIDER_IDS.indexOf(providerId) + 1

    /**
     * Rows are offset by one from PROVIDER_IDS, so row 0 is not a provider: if "owm" were at index
     * 2 of PROVIDER_IDS, choose would click row 3.
     */
    private fun choose(activity: Activity, providerId: String) = list(activity).performItemClick(list(activity), row(providerId), 0)

    @Test
    fun aSourceChosenInPlaceOfTheStationIsTheLocationsOwnAndItsWeatherIsAskedOfIt() {
        val program = ProgramStart()
        val home = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java).setup().get()
        weather.findViewById<View>(R.id.current_provider_property).performClick()
        // the home has a weather station: choosing another source replaces it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the confirmation's click start the child activity before the
        // shadow is asked for it.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(weather).nextStartedActivityForResult
        // Building the child from the captured intent carries over whatever extras the parent put
        // in it.
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, started.intent).setup().get()
        choose(current, "owm")
        assertEquals("owm", home.getProviderId("current"))
        // A null global provider shows the choice went only to the home.
        assertNull(WeatherManager.getProviderId("current"))
        assertEquals(Activity.RESULT_OK, shadowOf(current).resultCode)
        // the home's weather is asked of it, without the station; the settings show it, the place keeps it
        assertTrue(program.currentWeatherAskedOf("owm"))
        // The last request made to owm must carry no station parameter, since the station was
        // replaced.
        assertNull(program.stubs.weatherRequests.last { it["provider"] == "owm" }["station"])
        // Handing the result back is what makes the parent refresh the summary checked next.
        shadowOf(weather).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("OpenWeatherMap", weather.findViewById<PropertyView>(R.id.current_provider_property).summary.text.toString())
        // Round-tripping through writeJson and parseJsonString checks that the provider is saved
        // with the place, not only held in memory.
        assertEquals("owm", LocationInfo.parseJsonString(home.writeJson().toString()).getProviderId("current"))
        // chosen again on the same row (the station gone), the source is still the home's own
        weather.findViewById<View>(R.id.current_provider_property).performClick()
        val again = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, shadowOf(weather).nextStartedActivityForResult.intent).setup().get()
        // The reopened list preselects the home's current provider.
        assertEquals(row("owm"), list(again).checkedItemPosition)
        choose(again, "metar")
        assertEquals("metar", home.getProviderId("current"))
        assertTrue(program.currentWeatherAskedOf("metar"))

        // the location's weather sources: its station row opens the choice for the location, showing its own
        weather.findViewById<View>(R.id.location_provider_property).performClick()
        val sources = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, shadowOf(weather).nextStartedActivityForResult.intent).setup().get()
        // Row 0 of the location's sources is taken as its station row; clicking it opens the same
        // chooser for the location.
        sources.findViewById<ListView>(R.id.list).performItemClick(null, 0, 0)
        val station = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, shadowOf(sources).nextStartedActivityForResult.intent).setup().get()
        // The location's chooser shows metar checked, the home's own choice from the previous
        // step.
        assertEquals(row("metar"), list(station).checkedItemPosition)
        choose(station, "yrno")
        assertEquals("yrno", home.getProviderId("current"))
        // The choice again stays local: yrno on the home, null globally.
        assertNull(WeatherManager.getProviderId("current"))
        assertTrue(program.currentWeatherAskedOf("yrno"))
        program.stubs.stop()
    }
}
