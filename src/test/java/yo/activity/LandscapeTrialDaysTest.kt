/*
 * Checks how opening a landscape on trial counts days off its trial. Each case sets the trial
 * fields on the landscape's info and applies them before the window selects the landscape, then
 * pumps the program until the expected state shows: the plain trial's notice text, or the rewarded
 * trial's counter.
 */
package yo.activity

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.leaveHomeGuide
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A trial landscape opened a day after its last use loses a day: the notice tells the days left,
 * while a trial won by a video counts down without a notice.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeTrialDaysTest {
    @Test
    fun eachDayUsedIsCountedOffAndOnlyThePlainTrialTellsIt() {
        val program = ProgramStart()
        leaveHomeGuide(program)
        val seaside = LandscapeInfoCollection.get("com.yowindow.seaside")!!
        seaside.trialDaysCounter = 3
        // The last use is set two days back, yet only one day is counted off: the counter goes
        // from 3 to 2, and the notice reads "Days left: 2".
        seaside.trialTimestamp = System.currentTimeMillis() - 2 * 86400000L
        seaside.apply()
        program.win.selectLandscape("com.yowindow.seaside", false)
        program.pump { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.trial_days_left_notice)?.text == "Days left: 2" }
        assertEquals(2, seaside.trialDaysCounter)
        val notice = ShadowDialog.getLatestDialog()
        notice.cancel()

        val town = LandscapeInfoCollection.get("com.yowindow.town")!!
        town.trialDaysCounter = 2
        town.trialTimestamp = System.currentTimeMillis() - 2 * 86400000L
        // Marked as a trial won by a video, so selecting it counts 2 down to 1 but shows no
        // notice.
        town.rewardedTrial = true
        town.apply()
        program.win.selectLandscape("com.yowindow.town", false)
        program.pump { town.trialDaysCounter == 1 }
        assertEquals(1, town.trialDaysCounter)
        // Cancelling does not clear Robolectric's latest dialog, so seeing the same seaside notice
        // here shows no new dialog came up for the town.
        assertSame(notice, ShadowDialog.getLatestDialog())
        program.stubs.stop()
    }
}
