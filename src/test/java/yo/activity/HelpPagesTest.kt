package yo.activity

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication

/**
 * The overflow menu's "Problem?" opens the help: a list of pages, each opening its own page in
 * place of the list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HelpPagesTest {
    @Test
    fun theMenusProblemItemOpensTheHelpAndItsWeatherPage() {
        val program = ProgramStart()
        program.tapMenuItem(11)
        program.pump { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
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
        program.stubs.stop()
    }
}
