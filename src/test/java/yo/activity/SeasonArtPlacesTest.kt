package yo.activity

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.location.ui.mp.search.LocationSearchFragment

/**
 * Places found by the search one after another, then Back to each place before, show the home's
 * landscape in their own seasons, each season's art asked of the landscape server once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class SeasonArtPlacesTest {
    @Test
    fun twelvePlaceChangesInARowAskForEachSeasonOnce() {
        val program = ProgramStart()
        fun search() = program.fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>()
            .singleOrNull()?.takeIf { it.isAdded && it.view != null }
        val shown = mutableListOf(program.win.glModel.location.resolvedId)
        for ((name, id) in listOf("Paris" to "gn:2988507", "Berlin" to "gn:2950159", "Reykjavik" to "gn:3413829",
            "Cairo" to "gn:360630", "Toronto" to "gn:6167865", "Sydney" to "gn:2147714")) {
            program.win.appModel.onOpenLocations()
            program.pump { search() != null }
            val root = search()!!.requireView()
            root.findViewById<EditText>(R.id.editor).setText(name)
            program.pump { search()!!.getViewModel().items.value.firstOrNull()?.locationId == id }
            val list = root.findViewById<RecyclerView>(R.id.suggestion_list)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            program.pump { search() == null && program.win.glModel.location.resolvedId == id && program.win.glModel.momentModel.weather.have }
            assertEquals(id, program.win.glModel.location.resolvedId)
            shown.add(id)
        }
        for (id in shown.reversed().drop(1)) {
            var frames = 0
            program.pump { ++frames > 5 }
            program.activity.onBackPressed()
            program.pump { program.win.glModel.location.resolvedId == id }
            assertEquals(id, program.win.glModel.location.resolvedId)
        }
        var frames = 0
        program.pump { ++frames > 10 }
        val asked = program.stubs.landscape.appdataRequests
        assertEquals(asked.distinct(), asked)
        program.onGlThread {
            val book = program.win.glView.screen.landscape.requiredView.landscapeDisplay.children.single() as SpriteTreeSeasonBook
            assertNotNull(book.spriteTree)
        }
        program.stubs.stop()
    }
}
