package yo.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.location.properties.LocationPropertiesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import suggestions.SearchViewHolder
import testutil.ProgramStart
import testutil.suggestionRow
import testutil.findText
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.view.YoSwitch

/**
 * A recent location's menu in the location search opens its properties: the user renames it,
 * sets its season, picks its landscape in the organizer and makes it the home, which may then
 * follow the device's place; going back, the search shows the new name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationPropertiesTest {
    @Test
    fun aRecentLocationIsRenamedGivenALandscapeAndMadeTheHome() {
        val program = ProgramStart()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        program.win.appModel.onOpenLocations()
        program.pump { program.locationSearch()?.getViewModel()?.items?.value?.isNotEmpty() == true }
        val search = program.locationSearch()!!
        val row = suggestionRow(search) as SearchViewHolder
        val id = search.getViewModel().items.value.first().locationId
        row.menuButton.performClick()
        val menu = app.latestPopupWindow.contentView as ListView
        menu.performItemClick(null, 0, 0)
        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(LocationPropertiesActivity::class.java.name, started.intent.component?.className)

        val screen = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        assertEquals(LocationInfoCollection.get(id).formatTitle(), screen.supportActionBar!!.title)
        shadowOf(screen).clickMenuItem(R.id.rename)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        findText(dialog.window!!.decorView, LocationInfoCollection.get(id).formatTitle())!!.text = "Grandma's"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Grandma's", screen.supportActionBar!!.title)
        // the stored place keeps its new name
        assertEquals("Grandma's", LocationInfo.parseJsonString(LocationInfoCollection.get(id).writeJson().toString()).formatTitle())

        // the place shows winter whatever the date, once the warning is taken
        screen.findViewById<SwitchCompat>(R.id.season_switch).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 4, 0)
        assertEquals("winter", LocationInfoCollection.get(id).seasonId)
        assertEquals("Winter", screen.findViewById<TextView>(R.id.season_override_text).text.toString())
        program.pump { program.win.glModel.momentModel.day.seasonId == "winter" }
        assertEquals("winter", program.win.glModel.momentModel.day.seasonId)

        screen.findViewById<View>(R.id.landscape_change).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, picker.intent.component?.className)
        assertTrue(picker.intent.getBooleanExtra("extra_landscape_selection_mode", false))
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", "com.yowindow.village"))
        assertEquals("com.yowindow.village", LocationInfoCollection.get(YoModel.locationManager.resolveCityId(id)).landscapeId)
        assertEquals("Village", screen.findViewById<TextView>(R.id.landscape_value).text.toString())

        shadowOf(screen).clickMenuItem(R.id.set_as_home)
        assertEquals(id, YoModel.locationManager.fixedHomeId)
        // the home may follow the device's place instead, once location is allowed
        assertTrue(screen.findViewById<View>(R.id.home_section).isShown)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.findViewById<YoSwitch>(R.id.home_switch).performClick()
        assertTrue(YoModel.locationManager.isGeoLocationEnabled)
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(program.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals("Grandma's", search.getViewModel().items.value.first { it.locationId == id }.title)
        program.stubs.stop()
    }
}
