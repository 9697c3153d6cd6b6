package yo.activity

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.findText
import testutil.openTrialOverNotice
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The window opens a landscape on trial whose last day was used up a day ago: the day is counted
 * off, the trial is over, its notice offers the video, and closing it brings back the village.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeTrialOverTest {
    @Test
    fun theLastTrialDayEndsInTheOfferAndTheVillage() {
        val program = ProgramStart()
        val dialog = openTrialOverNotice(program, "com.yowindow.seaside")

        assertEquals(0, LandscapeInfoCollection.get("com.yowindow.seaside")!!.trialDaysCounter)
        val view = dialog.window!!.decorView
        assertNotNull(findText(view, "Landscape trial period is over"))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.watch_reward_video).visibility)
        dialog.cancel()
        program.pump { program.win.glModel.location.resolveCityInfo().landscapeId == "com.yowindow.village" }
        assertEquals("com.yowindow.village", program.win.glModel.location.resolveCityInfo().landscapeId)
        program.stubs.stop()
    }
}
