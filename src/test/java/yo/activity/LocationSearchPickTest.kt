package yo.activity

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import testutil.findText
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchFragment

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationSearchPickTest {
    @Test
    fun aPlaceFoundByNameOpensOnTheMainScreenAndBackReturnsToThePlaceBefore() {
        val program = ProgramStart()
        val home = program.win.glModel.location.resolvedId
        // the window's location button asks the app for the locations
        program.win.appModel.onOpenLocations()
        program.pump { search(program) != null }
        val root = search(program)!!.requireView()
        root.findViewById<EditText>(R.id.editor).setText("Lond")
        val list = root.findViewById<RecyclerView>(R.id.suggestion_list)
        // the list shows the places the location server found for the name
        val shown = search(program)!!.getViewModel().items
        program.pump { shown.value.firstOrNull()?.locationId == LONDON }
        assertEquals("London, United Kingdom", shown.value.first().title)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        program.pump { search(program) == null && program.win.glModel.location.resolvedId == LONDON }
        assertNull(search(program))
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

    private fun search(program: ProgramStart) =
        program.fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().singleOrNull()?.takeIf { it.isAdded && it.view != null }

    private companion object {
        const val LONDON = "gn:2643743"
    }
}
