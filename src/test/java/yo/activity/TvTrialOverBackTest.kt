package yo.activity

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.findText
import testutil.useUpTrial
import yo.host.HostApplication
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * On a television, the Station picked in the landscape organizer with its trial over shows the
 * trial-over notice; its "Select a landscape" opens the organizer again, and Back there, with no
 * pick, leaves the window on the village; the Seaside, its trial over too, picked then gets a
 * notice of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvTrialOverBackTest {
    @Test
    fun backFromTheOrganizerLeavesTheVillageAndTheNextExpiredLandscapeGetsItsNotice() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        val started = shadowOf(program.activity)
        useUpTrial(NativeLandscapeIds.STATION)
        useUpTrial(NativeLandscapeIds.SEASIDE)
        program.pressRemote(KeyEvent.KEYCODE_DPAD_DOWN) { true }
        program.pressRemote(KeyEvent.KEYCODE_DPAD_CENTER) { started.peekNextStartedActivityForResult() != null }
        started.receiveResult(started.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", NativeLandscapeIds.STATION))
        fun button() = ShadowDialog.getLatestDialog()?.let { findText(it.window!!.decorView, "Select a landscape") }
        program.pump { button() != null }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) button()!!.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))
        // the notice went back to the village for the location, under the organizer opened again
        program.pump { program.win.glModel.location.resolveCityInfo().landscapeId == NativeLandscapeIds.VILLAGE }
        // Back leaves the organizer with nothing picked
        started.receiveResult(started.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        var shown: String? = null
        program.pump { program.onGlThread { shown = program.win.glView.screen.landscape.info?.id }; shown == NativeLandscapeIds.VILLAGE }
        assertEquals(NativeLandscapeIds.VILLAGE, shown)

        // the Seaside, its trial over too, picked next gets a notice of its own
        program.pressRemote(KeyEvent.KEYCODE_DPAD_CENTER) { started.peekNextStartedActivityForResult() != null }
        started.receiveResult(started.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", NativeLandscapeIds.SEASIDE))
        val notice = ShadowDialog.getLatestDialog()
        program.pump { ShadowDialog.getLatestDialog() !== notice && button() != null }
        assertNotSame(notice, ShadowDialog.getLatestDialog())
        assertNotNull(button())
        assertEquals(0, LandscapeInfoCollection.get(NativeLandscapeIds.SEASIDE)!!.trialDaysCounter)
        program.stubs.stop()
    }
}
