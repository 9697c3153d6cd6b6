package yo.activity

import android.app.Activity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import screen.BaseScreenActivity
import testutil.ProgramStart
import yo.host.HostApplication
import yo.host.ui.options.AdvancedActivity
import yo.host.ui.options.SettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsResultCodesTest {
    private fun <T : BaseScreenActivity> open(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { assertTrue(it.isContentCreated) }

    private fun click(activity: BaseScreenActivity, key: String) {
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        fragment.findPreference<Preference>(key)!!.performClick()
    }

    /** The settings screen closes with [expected] for its caller, or stays open when null. */
    private fun assertResult(activity: Activity, expected: Int?) {
        val shadow = shadowOf(activity)
        if (expected == null) {
            assertFalse(activity.isFinishing)
        } else {
            assertTrue(activity.isFinishing)
            assertEquals(expected, shadow.resultCode)
        }
    }

    /** A screen that the settings started answers [resultCode]. */
    private fun answer(settings: Activity, resultCode: Int) {
        val shadow = shadowOf(settings)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
    }

    @Test
    fun settingsCloseWithTheCodeOfTheActionTheMainScreenTakes() {
        val program = ProgramStart()
        // its own entries: rate the app, download the new release
        open(SettingsActivity::class.java).also { click(it, "rate"); assertResult(it, 10) }
        open(SettingsActivity::class.java).also { click(it, "download_new_version"); assertResult(it, 9) }

        // the advanced screen's report and advertising choices close both screens with their code
        val advanced = open(AdvancedActivity::class.java)
        click(advanced, "send_report")
        assertResult(advanced, 5)
        open(AdvancedActivity::class.java).also { click(it, "advertising"); assertResult(it, 8) }
        for (code in listOf(5, 8)) {
            val settings = open(SettingsActivity::class.java)
            click(settings, "advanced")
            answer(settings, code)
            assertResult(settings, code)
        }
        // leaving the advanced screen by back keeps the settings open
        open(SettingsActivity::class.java).also { click(it, "advanced"); answer(it, Activity.RESULT_CANCELED); assertResult(it, null) }

        // the weather screen's report button (1) becomes 11, the wallpaper's 7 stays 7
        open(SettingsActivity::class.java).also { click(it, "weather"); answer(it, 1); assertResult(it, 11) }
        open(SettingsActivity::class.java).also { click(it, "wallpaper"); answer(it, 7); assertResult(it, 7) }
        open(SettingsActivity::class.java).also { click(it, "wallpaper"); answer(it, 1); assertResult(it, null) }
        program.stubs.stop()
    }
}
