/*
 * Calls the app model's report-weather action on the GL thread, as the button would. It then waits
 * for the dialog fragment tagged "reportWeather" in the main fragment's child manager to show,
 * picks the first of its six weather rows and sends. Afterwards the dialog's reported flag, the
 * user weather held by WeatherManager and the one report received by the stub server must all show
 * the picked weather.
 */
package yo.activity

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.ui.report.ReportWeatherDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ReportWeatherDialogTest {
    @Test
    fun theReportButtonsActionOpensTheDialogAndSendingKeepsAndUploadsThePickedWeather() {
        val program = ProgramStart()
        // what the report-weather button does when tapped, on the GL thread
        program.onGlThread { program.win.appModel.reportWeatherAction.invoke() }
        val fragments = program.fragment.childFragmentManager
        // The fragment appears first and its dialog shows later, so there are two separate waits.
        program.pump { fragments.findFragmentByTag("reportWeather") != null }
        val dialog = fragments.findFragmentByTag("reportWeather") as ReportWeatherDialog
        program.pump { dialog.dialog?.isShowing == true }
        val root = dialog.requireDialog().window!!.decorView
        val list = root.findViewById<RecyclerView>(R.id.recycler_view)
        val send = root.findViewById<Button>(R.id.button)
        assertEquals(6, list.adapter!!.itemCount)
        program.pump { list.findViewHolderForAdapterPosition(0) != null }
        // Row 0 must be the one with weather id "rain", as the checks below require; the send
        // button is checked to be enabled after this pick.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(send.isEnabled)
        send.performClick()
        // Once the dialog closes, the fragment may have no dialog at all or one that is hidden;
        // either ends the wait.
        program.pump { dialog.dialog == null || dialog.dialog?.isShowing == false }
        assertTrue(dialog.reported)
        assertEquals("rain", WeatherManager.userWeather.weatherId)
        // the queued report reaches the report server (ugc.ROOT, over https)
        program.pump { program.stubs.reports.isNotEmpty() }
        // single() fails if the stub received no report or more than one.
        assertEquals("rain", program.stubs.reports.single().weather)
        program.stubs.stop()
    }
}
