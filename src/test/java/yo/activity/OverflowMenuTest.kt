/*
 * Walks through the main window's overflow menu. Refresh must make the stub server see a new
 * request. The settings entry starts SettingsActivity, whose alarm_clock preference starts
 * AlarmListActivity. The wallpaper entry asks for the live-wallpaper picker, and the menu's alarm
 * entry opens AlarmListActivity too. Started activities come from Robolectric's record on the
 * application, and each nextStartedActivity read takes the next recorded intent in order.
 */
package yo.activity

import android.app.WallpaperManager
import android.content.ComponentName
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.options.SettingsActivity
import yo.wallpaper.Wallpaper

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class OverflowMenuTest {
    @Test
    fun theMenuButtonOpensTheMenuWhoseRefreshSettingsAndAlarmsWork() {
        val program = ProgramStart()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Sampled before the tap; only growth past this count is taken as the refresh.
        val requests = program.stubs.requestCount
        // the window's menu button opens the overflow menu
        program.tapGl { it.header.primaryButton }
        // Robolectric keeps the last shown popup, so the menu is reached without walking the
        // window's view tree.
        program.pump { app.latestPopupWindow != null }
        app.latestPopupWindow.contentView.findViewById<View>(R.id.refresh).performClick()
        program.pump { program.stubs.requestCount > requests }
        assertTrue(program.stubs.requestCount > requests)

        // tapMenuItem takes an entry position; the entry is judged only by the activity it starts.
        program.tapMenuItem(1)
        val settingsIntent = app.nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settingsIntent.component?.className)
        // the settings' alarm clock entry opens the alarm list too
        val settingsScreen = Robolectric.buildActivity(SettingsActivity::class.java, settingsIntent).setup().get()
        val preferences = settingsScreen.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        preferences.findPreference<Preference>("alarm_clock")!!.performClick()
        assertEquals(AlarmListActivity::class.java.name, app.nextStartedActivity.component?.className)

        // "set as wallpaper" asks the system's live-wallpaper picker for this app's wallpaper
        program.tapMenuItem(5)
        val picker = app.nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        val component = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
        assertEquals(Wallpaper::class.java.name, component?.className)

        // Opened on the fragment directly rather than through the header button, then the alarm
        // entry is pressed in the new popup.
        program.fragment.openOverflowMenu()
        app.latestPopupWindow.contentView.findViewById<View>(R.id.alarm).performClick()
        assertEquals(AlarmListActivity::class.java.name, app.nextStartedActivity.component?.className)
        program.stubs.stop()
    }
}
