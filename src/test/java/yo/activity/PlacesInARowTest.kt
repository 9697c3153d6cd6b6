/*
 * Feeds six places to the running main screen through newIntent, each in one of three forms. These
 * are raw place JSON as the intent data, search suggestions resolved by querying the app's own
 * suggestion provider, and weather links on the stub host. After each intent the test pumps until
 * the location has resolved to the expected id, has weather and the forecast panel shows that
 * weather's temperature. It then rechecks on the GL thread.
 */
package yo.activity

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import app.screen.AppPhoneScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Places opened one after another by intent on the running main screen (a place's JSON, system
 * search suggestions, links) each show their own temperature once their weather came.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class PlacesInARowTest {
    @Test
    fun eachPlaceOpenedByIntentInARowShowsItsTemperature() {
        val program = ProgramStart()
        // Queries the suggestion provider as system search would and builds a VIEW intent from the
        // intent data of the first row only; a null cursor throws through !!.
        fun suggestion(query: String): Intent {
            val uri = Uri.parse("content://yo.app.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(query))
            RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
                cursor.moveToFirst()
                return Intent(Intent.ACTION_VIEW).setData(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
            }
        }
        fun link(id: String) = Intent(Intent.ACTION_VIEW, Uri.parse("http://stub.test/weather?location_id=$id"))
        // location and shown are taken once and reused, so every place must load into this same
        // model location and panel text.
        val location = program.win.glModel.location
        val shown = (program.win.glView.screen as AppPhoneScreen).forecastPanelController.getPanel().temperature.txt
        fun own() = WeatherUtil.formatTemperature(location.weather.current.weather, false, false)
        for ((id, intent) in listOf("gn:3413829" to Intent(Intent.ACTION_VIEW, Uri.parse("{\"geoname_id\":\"3413829\"}")),
            "gn:2643743" to link("gn:2643743"), "gn:6167865" to suggestion("Toro"), "gn:360630" to link("gn:360630"),
            "gn:2147714" to suggestion("Sydn"), "gn:2950159" to link("gn:2950159"))) {
            program.controller.newIntent(intent)
            // resolvedId is checked first so that the previous place's loaded weather and shown
            // text cannot end the wait early.
            program.pump { location.resolvedId == id && location.weather.current.weather.have && shown.getText() == own() }
            program.onGlThread {
                // The request's locationId shows the current weather was fetched for this place
                // and is not left over from the one before.
                assertEquals(id, location.weather.current.request?.locationId)
                assertTrue(program.win.glModel.momentModel.weather.have)
                assertEquals(own(), shown.getText())
            }
        }
        program.stubs.stop()
    }
}
