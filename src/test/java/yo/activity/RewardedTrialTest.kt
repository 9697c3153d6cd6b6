package yo.activity

import android.view.View
import app.ads.StubAppOpenAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.openLandscapeCard
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * On the card of a locked landscape, a rewarded video watched to its reward (the stand-in ad
 * reports it at the test's call) gives a trial of the landscape for three more days.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RewardedTrialTest {
    @Test
    fun aWatchedVideoGivesAThreeDayTrial() {
        val program = ProgramStart()
        StubAppOpenAd.rewardForTest = true
        val card = openLandscapeCard(program, "com.yowindow.seaside", locked = true)
        val video = card.findViewById<View>(R.id.unlock_button)
        program.pump { video.isShown }
        video.performClick()
        program.pump { card.isFinishing }
        val info = LandscapeInfoCollection.get("com.yowindow.seaside")!!
        assertTrue(card.isFinishing)
        assertEquals(3, info.trialDaysCounter)
        assertTrue(info.rewardedTrial)
        program.stubs.stop()
    }
}
