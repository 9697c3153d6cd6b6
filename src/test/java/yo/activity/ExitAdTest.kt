package yo.activity

import ads.InterstitialAdOwner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.findText
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

/**
 * In the free edition, Back on the main screen with nothing left to go back to opens the exit ad's
 * dialog, which asks the stand-in network for its native ad; "Tap again to exit" leaves the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class ExitAdTest {
    @Test
    fun backOpensTheExitAdAndItsButtonLeaves() {
        val program = ProgramStart()
        program.activity.onBackPressed()
        assertFalse(program.activity.isFinishing)
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(findText(view, "Remove ads"))
        assertTrue((YoModel.ad.nativeSplashOwner as InterstitialAdOwner).isLoading)

        findText(view, "Tap again to exit")!!.performClick()
        assertTrue(program.activity.isFinishing)
        program.stubs.stop()
    }
}
