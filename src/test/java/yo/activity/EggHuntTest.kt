package yo.activity

import android.widget.Button
import app.badges.EggHuntWidget
import app.feature.EggHuntGuide
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.fixHomeAndFinishTutorials
import testutil.moveHomeClockTo
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.NotableDates
import yo.lib.mp.model.options.GeneralOptions

/**
 * On Easter Sunday at home, with the home chosen and the tutorials done, the main screen welcomes
 * the user to the egg hunt; from the next start the hunt goes on and its badge is in the bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class EggHuntTest {
    @Test
    fun theEasterWelcomeStartsTheHuntThatTheNextStartGoesOnWith() {
        val first = ProgramStart()
        fixHomeAndFinishTutorials()
        GeneralOptions.isNotificationPermissionRequested = true
        YoModel.options.apply()
        // the clock goes to Easter Sunday noon at home, through the server's GMT correction
        moveHomeClockTo { LocalDate.ofYearDay(it.year, NotableDates.easterSunday(it.year, false)).atTime(12, 0) }
        first.controller.pause().stop().destroy()
        first.stubs.stop()

        val welcomed = ProgramStart()
        assertTrue(welcomed.win.guideController.currentGuide is EggHuntGuide)
        welcomed.pump { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.button) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button).performClick()
        welcomed.controller.pause().stop().destroy()
        welcomed.stubs.stop()

        val program = ProgramStart()
        val bar = program.win.glView.screen.badges
        program.onGlThread { assertTrue(bar.children.any { it is EggHuntWidget }) }
        program.stubs.stop()
    }
}
