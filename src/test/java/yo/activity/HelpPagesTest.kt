package yo.activity

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.storedOptions
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The overflow menu's "Problem?" opens the help: a list of pages, each opening its own page in
 * place of the list; the weather page's "Change" chooses who gives the current weather.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HelpPagesTest {
    @Test
    fun theMenusProblemItemOpensTheHelpAndItsWeatherPageWhoseChangeChoosesTheProvider() {
        val program = ProgramStart()
        program.tapMenuItem(11)
        program.pump { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // the help holds the screen upright while it shows and lets it turn again once closed
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, program.activity.requestedOrientation)
        first.cancel()
        program.pump { program.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, program.activity.requestedOrientation)
        program.tapMenuItem(11)
        program.pump { ShadowDialog.getLatestDialog() !== first && (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("What happened?", help.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        val pages = help.findViewById<ListView>(R.id.list)!!
        program.pump { pages.childCount > 0 }
        assertEquals("Weather on screen doesn't match weather outside", pages.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())

        pages.performItemClick(pages.getChildAt(0), 0, 0)
        program.pump { ShadowDialog.getLatestDialog() !== help }
        val page = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(help.isShowing)
        assertTrue(page.isShowing)
        assertEquals("Weather on screen doesn't match weather outside", page.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        assertTrue(page.findViewById<TextView>(R.id.text)!!.text.startsWith("Usually, the weather doesn't match when:"))

        // its "Change" chooses the current weather's provider for every place: the weather is
        // asked of it, and the next start reads it with the options
        page.findViewById<Button>(R.id.button)!!.performClick()
        val started = shadowOf(program.activity).nextStartedActivityForResult
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, started.intent).setup().get()
        val list = current.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        list.performItemClick(list, CurrentWeatherSettingsActivity.PROVIDER_IDS.indexOf("owm") + 1, 0)
        shadowOf(program.activity).receiveResult(started.intent, shadowOf(current).resultCode, null)
        assertEquals("owm", WeatherManager.getProviderId("current"))
        assertTrue(program.currentWeatherAskedOf("owm"))
        // back on the main screen, its scene plays again
        program.onGlThread { assertFalse(program.win.glView.scene.ticker.isPaused) }
        val stored = storedOptions()
        WeatherManager.setProviderId("current", null)
        YoModel.options.readJson(stored)
        assertEquals("owm", WeatherManager.getProviderId("current"))
        program.stubs.stop()
    }
}
