/*
 * Checks the units settings screen end to end. Picking a preset from the unit-system dialog fills
 * every unit list, and editing one unit relabels the system as custom. Closing the activity leaves
 * the result in Localizer.current, and a reopened screen reads it back. The helpers build the
 * activity, find its single preference fragment and click a dialog item by position, so the tests
 * depend on the order of the dialog's items.
 */
package yo.activity

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.units.Localizer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import testutil.ProgramStart
import yo.host.HostApplication
import yo.host.ui.options.UnitsSettingsActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class UnitsSettingsTest {
    private fun openUnits() = Robolectric.buildActivity(UnitsSettingsActivity::class.java).setup()

    /**
     * The non-null assertion makes a missing key fail the test at once.
     */
    private fun PreferenceFragmentCompat.list(key: String) = findPreference<ListPreference>(key)!!

    /**
     * single() fails if the activity holds no preference fragment or more than one.
     */
    private fun preferences(controller: org.robolectric.android.controller.ActivityController<UnitsSettingsActivity>) =
        controller.get().supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()

    /** Picks the preset at [index] of the unit-system dialog (us, metric, uk, finland, russia). */
    private fun pickPreset(screen: PreferenceFragmentCompat, index: Int) {
        screen.findPreference<Preference>("unit_system")!!.performClick()
        // Clicks the most recently shown dialog, so the performClick above must have opened it;
        // index 2 picks UK and index 4 picks Russia.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    @Test
    fun aPresetSetsEveryUnitAndAnEditedUnitTurnsItIntoTheKeptCustomSystem() {
        val program = ProgramStart()
        var controller = openUnits()
        var screen = preferences(controller)
        pickPreset(screen, 2)
        assertEquals(listOf("c", "mph", "mbar", "mile", "mm"),
            listOf("temperature", "wind_speed", "pressure", "distance", "rain_rate").map { screen.list(it).value })
        assertEquals("UK", screen.findPreference<Preference>("unit_system")!!.summary)

        // one edited unit is laid over the preset as the custom system
        val wind = screen.list("wind_speed")
        // callChangeListener runs the screen's own change listener, and the value is set only when
        // the listener accepts it, as a real list dialog would do.
        if (wind.callChangeListener("kph")) wind.value = "kph"
        assertEquals("Custom", screen.findPreference<Preference>("unit_system")!!.summary)
        // Localizer is read only after the activity is torn down, so the asserts below check what
        // the closing screen committed.
        controller.pause().stop().destroy()
        assertEquals("custom", Localizer.current.id)
        // Wind speed keeps the edit while distance keeps the UK value, which shows that the custom
        // system starts from the preset.
        assertEquals(listOf("kph", "mile"), listOf("wind_speed", "distance").map { Localizer.current.getUnit(it) })

        // the screen opened again shows what was kept
        controller = openUnits()
        screen = preferences(controller)
        assertEquals("kph", screen.list("wind_speed").value)
        assertEquals("mile", screen.list("distance").value)
        assertEquals("Custom", screen.findPreference<Preference>("unit_system")!!.summary)

        // Russia's preset also shows pressure at the location's level
        pickPreset(screen, 4)
        // Pausing alone is enough for the asserts below to see the Russia preset in Localizer.
        controller.pause()
        assertEquals("russia", Localizer.current.id)
        assertEquals("mm", screen.list("pressure").value)
        // pressure_level is not among the five lists checked for UK, but this preset sets it too.
        assertEquals("location", screen.list("pressure_level").value)
        program.stubs.stop()
    }
}
