package yo.activity

import android.view.View
import android.widget.ListView
import app.badges.FootballGame
import app.debug.ListItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.options.DebugOptions

/**
 * The overflow menu's surprise button opens the surprises (Amelie's clouds among them while the
 * moment shown is cloudy, putting shadows on the clouds), and its "Debug" item the debug menu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SurpriseAndDebugMenuTest {
    @Test
    fun theSurpriseButtonPlaysAmelieUnderCloudsAndFootballAndDebugOpensItsMenu() {
        val program = ProgramStart()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        DebugOptions.isDebugMode = true
        // the moment moves to a cloudy hour of the forecast, as the time bar moves it
        program.showForecastHour { it.weather.sky.clouds.value in listOf("partlyCloudy", "mostlyCloudy") }

        program.fragment.openOverflowMenu()
        app.latestPopupWindow.contentView.findViewById<View>(R.id.surprise).performClick()
        val surprises = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.list)
        val kinds = (0 until surprises.adapter.count).map { (surprises.adapter.getItem(it) as ListItem).kind }
        // football, fiesta and Amelie's clouds
        assertTrue(kinds.toString(), kinds.containsAll(listOf(1, 2, 3)))
        // Amelie puts shadows on the clouds
        surprises.performItemClick(null, kinds.indexOf(3), 0)
        fun shadows(): Int { var n = 0; program.onGlThread { n = program.clouds.getClouds().count { it.shadow != null } }; return n }
        program.pump { shadows() > 0 }
        assertTrue(shadows() > 0)

        program.fragment.openOverflowMenu()
        app.latestPopupWindow.contentView.findViewById<View>(R.id.surprise).performClick()
        surprises.performItemClick(null, kinds.indexOf(1), 0)
        program.pump { program.win.gameController.getActivity() is FootballGame }
        assertTrue(program.win.gameController.getActivity() is FootballGame)

        program.tapMenuItem(102)
        val debug = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(debug.isShowing && debug.findViewById<ListView>(R.id.list).adapter.count > 0)
        program.stubs.stop()
    }
}
