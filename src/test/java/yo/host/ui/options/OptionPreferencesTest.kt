/*
 * Binds two custom preferences outside any preference screen. AlertPreference is bound to a
 * hand-built row holding views with the ids it looks up. The test checks that texts set before the
 * bind appear, that the row is not clickable while the button runs the click action, and that a
 * later text change reaches the bound button. CustomListPreference must leave its summary null
 * after a value is chosen.
 */
package yo.host.ui.options

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class OptionPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun alertPreferenceKeepsItsTextsForTheBindAndOnlyItsButtonActs() {
        val preference = AlertPreference(context)
        preference.setTitleText("Location access is off")
        preference.setButtonText("Allow")
        var clicks = 0
        preference.clickAction = { clicks++ }

        val row = LinearLayout(context)
        val text = TextView(context).apply { id = R.id.text }
        val button = Button(context).apply { id = R.id.button }
        row.addView(text)
        row.addView(button)
        // createInstanceForTests wraps the row, so onBindViewHolder finds the text and button
        // views by id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row))

        assertEquals("Location access is off", text.text.toString())
        assertEquals("Allow", button.text.toString())
        assertFalse(row.isClickable)
        button.performClick()
        assertEquals(1, clicks)
        // This is set after the bind, so the preference must update the button it holds.
        preference.setButtonText("Open settings")
        assertEquals("Open settings", button.text.toString())
    }

    @Test
    fun customListPreferenceShowsNoSummaryOfItsValue() {
        val preference = CustomListPreference(context)
        preference.entries = arrayOf("Metric", "Imperial")
        preference.entryValues = arrayOf("metric", "imperial")
        preference.value = "imperial"
        assertTrue(preference.value == "imperial")
        assertNull(preference.summary)
    }
}
