/*
 * Opens the settings from the main fragment and answers the started settings activity with a
 * result code, as if it had closed. The test then checks what the main screen does next. Code 11
 * must bring up the report-weather dialog fragment, and code 7 must start the live wallpaper
 * picker.
 */
package yo.activity

import android.app.WallpaperManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.host.HostApplication
import yo.host.ui.options.SettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsResultOnMainScreenTest {
    @Test
    fun theMainScreenTakesTheStepThatTheSettingsCloseWith() {
        val program = ProgramStart()
        val activity = shadowOf(program.activity)
        // Takes the settings start off the recorded list, checks its class, hands the result back
        // through the shadow and pumps once so the main screen can handle it.
        fun settingsCloseWith(resultCode: Int) {
            program.fragment.showSettings()
            val started = activity.nextStartedActivityForResult
            assertEquals(SettingsActivity::class.java.name, started.intent.component?.className)
            activity.receiveResult(started.intent, resultCode, null)
            program.pump { true }
        }
        // the weather screen's report button: the report dialog opens
        settingsCloseWith(11)
        // The dialog fragment may need more pumps than the single one inside settingsCloseWith.
        program.pump { program.fragment.childFragmentManager.findFragmentByTag("reportWeather") != null }
        assertNotNull(program.fragment.childFragmentManager.findFragmentByTag("reportWeather"))
        // "set as wallpaper": the system's live-wallpaper picker opens for the app's wallpaper
        settingsCloseWith(7)
        // If nothing was started after code 7, nextStartedActivity is null and this line fails.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, activity.nextStartedActivity.action)
        program.stubs.stop()
    }
}
