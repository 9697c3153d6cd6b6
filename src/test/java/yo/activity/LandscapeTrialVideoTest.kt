package yo.activity

import android.view.View
import app.ads.StubAppOpenAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.findText
import testutil.openTrialOverNotice
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * "Watch video" of the trial-over notice: the video watched to its reward (the stand-in ad reports
 * it at the test's call) unlocks the landscape for three more days, and the main screen keeps it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeTrialVideoTest {
    @Test
    fun theVideoOfTheTrialOverNoticeGivesThreeMoreDays() {
        val program = ProgramStart()
        StubAppOpenAd.rewardForTest = true
        val notice = openTrialOverNotice(program, "com.yowindow.seaside")

        notice.window!!.decorView.findViewById<View>(R.id.watch_reward_video).performClick()
        val unlocked = { ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "You can use it for 3 days") } }
        program.pump { unlocked() != null }
        assertNotNull(unlocked())
        val info = LandscapeInfoCollection.get("com.yowindow.seaside")!!
        assertEquals(3, info.trialDaysCounter)
        assertTrue(info.rewardedTrial)
        assertEquals("com.yowindow.seaside", program.win.glModel.location.resolveCityInfo().landscapeId)
        program.stubs.stop()
    }
}
