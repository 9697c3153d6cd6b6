package yo.activity

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import app.layout2.FocusNavigator
import app.station.StationLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/**
 * On a television the remote reaches the TV screen's buttons: down focuses the first (the
 * landscapes), left and right move along them, centre presses the one focused (the landscape
 * organizer, whose trial landscape opens with its trial notice, the settings); left off the first
 * gives left and right back to the time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvButtonsRemoteTest {
    @Test
    fun theRemoteOpensTheLandscapeOrganizerAndTheSettings() {
        val program = ProgramStart(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
        val started = shadowOf(program.activity)
        val navigator = program.win.glView.renderer.stage!!.uiManager.navigator as FocusNavigator
        fun focusMoves(code: Int) = navigator.focusedControl_.let { before -> program.pressRemote(code) { navigator.focusedControl_ != before } }

        focusMoves(KeyEvent.KEYCODE_DPAD_DOWN)
        program.pressRemote(KeyEvent.KEYCODE_DPAD_CENTER) { started.peekNextStartedActivityForResult() != null }
        val organizer = started.nextStartedActivityForResult.intent
        assertEquals(TvLandscapeOrganizerActivity::class.java.name, organizer.component?.className)
        // the organizer gives back the Station, a trial landscape: it opens with its trial notice
        started.receiveResult(organizer, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", NativeLandscapeIds.STATION))
        fun notice() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.trial_days_left_notice)?.text
        program.pump { notice() == "Days left: 7" }
        assertEquals("Days left: 7", notice())
        program.onGlThread { assertTrue(program.win.glView.screen.landscape is StationLandscape) }
        ShadowDialog.getLatestDialog().cancel()
        started.clearNextStartedActivities()

        focusMoves(KeyEvent.KEYCODE_DPAD_RIGHT)
        focusMoves(KeyEvent.KEYCODE_DPAD_RIGHT)
        program.pressRemote(KeyEvent.KEYCODE_DPAD_CENTER) { started.peekNextStartedActivity() != null }
        assertEquals(SettingsActivity::class.java.name, started.nextStartedActivity.component?.className)

        repeat(3) { focusMoves(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertNull(navigator.focusedControl_)
        val moment = program.win.glModel.momentModel.moment
        program.pressRemote(KeyEvent.KEYCODE_DPAD_RIGHT) { !moment.isLive() }
        assertFalse(moment.isLive())
        program.stubs.stop()
    }
}
