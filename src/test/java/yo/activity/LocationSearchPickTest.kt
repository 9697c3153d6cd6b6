package yo.activity

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.suggestionRow
import testutil.findText
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationSearchPickTest {
    @Test
    fun aPlaceFoundByNameOpensOnTheMainScreenAndBackReturnsToThePlaceBefore() {
        val program = ProgramStart()
        val home = program.win.glModel.location.resolvedId
        // the window's location button asks the app for the locations
        program.win.appModel.onOpenLocations()
        program.pump { program.locationSearch() != null }
        val root = program.locationSearch()!!.requireView()
        root.findViewById<EditText>(R.id.editor).setText("Lond")
        // the list shows the places the location server found for the name
        val shown = program.locationSearch()!!.getViewModel().items
        program.pump { shown.value.firstOrNull()?.locationId == LONDON }
        assertEquals("London, United Kingdom", shown.value.first().title)
        suggestionRow(program.locationSearch()!!).itemView.performClick()

        program.pump { program.locationSearch() == null && program.win.glModel.location.resolvedId == LONDON }
        assertNull(program.locationSearch())
        assertEquals(LONDON, YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        assertEquals(LONDON, program.win.glModel.location.resolvedId)

        // once the window's move there has ended, Back returns to the place shown before, then leaves
        var frames = 0
        program.pump { ++frames > 5 }
        program.activity.onBackPressed()
        program.pump { program.win.glModel.location.resolvedId == home }
        assertEquals(home, program.win.glModel.location.resolvedId)
        program.activity.onBackPressed()
        assertNotNull(findText(ShadowDialog.getLatestDialog().window!!.decorView, "Tap again to exit"))
        program.stubs.stop()
    }

    private companion object {
        const val LONDON = "gn:2643743"
    }
}
