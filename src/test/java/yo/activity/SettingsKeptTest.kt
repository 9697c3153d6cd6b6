/*
 * Goes through five settings screens one at a time. On each it flips every visible, enabled switch
 * and moves every list one entry on, checks that each of them changed, destroys the screen, and
 * builds a fresh one that must show the same values. The main screen's change must also toggle the
 * parallax option. A separate step sets the sound slider and checks the volume that is stored and
 * shown again. Robolectric builds each screen directly from its class, and helpers find the
 * screen's single preference fragment.
 */
package yo.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import screen.BaseScreenActivity
import testutil.ProgramStart
import yo.host.HostApplication
import yo.host.ui.options.AdvancedActivity
import yo.host.ui.options.DebugSettingsActivity
import yo.host.ui.options.NotificationSettingsActivity
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.SoundOptions
import yo.wallpaper.WallpaperSettingsActivityForApp

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SettingsKeptTest {
    /**
     * single() fails if the activity holds no preference fragment or more than one.
     */
    private fun preferences(activity: BaseScreenActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()

    /**
     * Walks the tree depth first and replaces each group by its leaves, so nested categories
     * flatten into one list in display order.
     */
    private fun all(group: PreferenceGroup): List<Preference> =
        (0 until group.preferenceCount).map { group.getPreference(it) }.flatMap { if (it is PreferenceGroup) all(it) else listOf(it) }

    /** What the screen shows: each switch and each list's value. */
    private fun shown(screen: PreferenceFragmentCompat): Map<String, Any?> =
        all(screen.preferenceScreen).filter { it.isVisible }.mapNotNull {
            // Lists with no entry values can't move to a next entry, so they are left out; other
            // kinds of preference are not recorded.
            when (it) {
                is SwitchPreferenceCompat -> it.key to it.isChecked
                is ListPreference -> if (it.entryValues.isNullOrEmpty()) null else it.key to it.value
                else -> null
            }
        }.toMap()

    /**
     * Flips every switch that the user can use and picks another entry of every list, as the user
     * would (the last first: a main switch may disable those under it), then leaves the screen; a
     * new one shows the same.
     */
    private fun <T : BaseScreenActivity> changeAndReopen(type: Class<T>) {
        val controller = Robolectric.buildActivity(type).setup()
        val screen = preferences(controller.get())
        val before = shown(screen)
        // Only keys recorded at the start are changed, and disabled preferences are skipped.
        val used = all(screen.preferenceScreen).filter { it.key in before && it.isEnabled }.reversed()
        // A screen with nothing to change would pass with no check at all, so at least one
        // preference must be found.
        assertTrue(type.simpleName, used.isNotEmpty())
        for (preference in used) {
            if (preference is SwitchPreferenceCompat) {
                preference.performClick()
            } else if (preference is ListPreference) {
                val values = preference.entryValues
                // The next value is the index of the current value plus one, wrapped. With three
                // values and the current one at index 2, the next is index 0. A value that isn't
                // found gives -1, which leads to index 0.
                val next = values[(preference.findIndexOfValue(preference.value) + 1) % values.size].toString()
                // As with a user's pick, the listener can refuse the value; in that case the value
                // stays and the check below fails.
                if (preference.callChangeListener(next)) preference.value = next
            }
        }
        val changed = shown(screen)
        // Every changed preference must show a different value than before.
        for (preference in used) assertTrue("${preference.key} changes", before[preference.key] != changed[preference.key])
        // The first screen is destroyed before the second is built, so the second can only show
        // what was stored.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(type).setup()
        assertEquals(type.simpleName, changed, shown(preferences(again.get())))
        again.pause().stop().destroy()
    }

    @Test
    fun eachSettingChangedIsKeptWhenTheScreenOpensAgain() {
        val program = ProgramStart()
        // The value is read before the change so the main screen's flip can be seen in
        // GeneralOptions.
        val parallax = GeneralOptions.parallax.isEnabled
        changeAndReopen(SettingsActivity::class.java)
        assertEquals(!parallax, GeneralOptions.parallax.isEnabled)
        changeAndReopen(AdvancedActivity::class.java)
        changeAndReopen(NotificationSettingsActivity::class.java)
        changeAndReopen(DebugSettingsActivity::class.java)
        changeAndReopen(WallpaperSettingsActivityForApp::class.java)

        // the sound volume: 0..100 on the screen, 0..1 in the options
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // 30 on the slider must be stored as 0.3 once the screen is destroyed, and a new screen
        // must show 30 again.
        preferences(controller.get()).findPreference<SoundPreference>("sound")!!.progress = 30
        controller.pause().stop().destroy()
        assertEquals(0.3f, SoundOptions.volume, 0.001f)
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        assertEquals(30, preferences(again.get()).findPreference<SoundPreference>("sound")!!.progress)
        program.stubs.stop()
    }
}
