/*
 * Runs the app twice. The first start writes options that make the next start the 25th session
 * with every earlier start offer already done, then shuts down. The second start waits for the
 * rating dialog that appears on its own, dismisses it, sets the remote value "five_star_trick" to
 * true, and then drives the menu's rate item twice, once with a low rating and once with a high
 * one. ShadowDialog reports only the latest dialog, so each new dialog is told apart from the one
 * before it by identity.
 */
package yo.activity

import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.fixHomeAndFinishTutorials
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import core.RemoteConfigSource

/**
 * The 25th session's start asks for a rating, and the menu's "Rate YoWindow" opens the same
 * five-star dialog: a low rating leads to the help, a high one to the store's page of the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class RateDialogTest {
    @Test
    fun theMenusRateItemSendsLowRatingsToTheHelpAndHighOnesToTheStore() {
        // The first start only writes the options the second start reads; its activity and stubs
        // are torn down before the second ProgramStart is built.
        val first = ProgramStart()
        fixHomeAndFinishTutorials()
        // the earlier offers of the start are done
        GeneralOptions.isNotificationPermissionRequested = true
        GeneralOptions.wasAnyLandscapeSelected = true
        GeneralOptions.markFeatureSeen("radarButton")
        EggHuntOptions.setWelcomeSeen(true)
        // A count of 25 is stored; the second start reads it and shows the rating dialog that the
        // wait below looks for.
        GeneralSettings.setActivitySessionCount(25)
        // apply() writes the option changes before the first activity is destroyed, so the second
        // start finds them.
        YoModel.options.apply()
        first.controller.pause().stop().destroy()
        first.stubs.stop()

        val program = ProgramStart()
        /** The latest dialog, when it is a five-star dialog other than [shown]. */
        fun fiveStarDialog(shown: Dialog? = null) = (ShadowDialog.getLatestDialog() as? AlertDialog)
            ?.takeIf { it !== shown && it.findViewById<RatingBar>(R.id.ratingBar) != null }
        // Waits until the latest dialog is an AlertDialog holding a rating bar; any other dialog
        // shown in between does not end the wait.
        program.pump { fiveStarDialog() != null }
        val asked = ShadowDialog.getLatestDialog()
        assertTrue(asked.isShowing)
        asked.dismiss()
        // The application's shadow records activities started from any screen, and
        // nextStartedActivity removes the one it returns, so a null later means nothing was
        // started since the last read.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        (YoModel.remoteConfig.service as RemoteConfigSource.Default).put("five_star_trick", "true")
        // Opens the rating dialog from the menu, sets the stars, taps rate and waits for that
        // dialog to close. The dialog that was latest before the tap is passed as shown, so that
        // older dialog can't end the wait.
        fun rate(stars: Float): AlertDialog {
            val shown = ShadowDialog.getLatestDialog()
            program.tapMenuItem(10)
            program.pump { fiveStarDialog(shown) != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
            dialog.findViewById<Button>(R.id.rate_button)!!.performClick()
            program.pump { !dialog.isShowing }
            return dialog
        }

        // Three stars: another dialog takes the latest place (the help), no activity is started,
        // and the rate-seen time is no longer 0.
        val low = rate(3f)
        program.pump { ShadowDialog.getLatestDialog() !== low }
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertNull(app.nextStartedActivity)
        assertNotEquals(0L, GeneralOptions.rateSeenGmt)
        ShadowDialog.getLatestDialog().dismiss()

        // Five stars: the store's page for this package is started as a market view intent.
        rate(5f)
        val store = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().packageName, store.dataString)
        program.stubs.stop()
    }
}
