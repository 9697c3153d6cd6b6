package yo.activity

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.feature.HomeLocationGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testutil.ProgramStart
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchFragment

/**
 * The first start asks for the home location; once a place is chosen through the guide's search,
 * the next start no longer asks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class HomeLocationGuideTest {
    @Test
    fun theHomeGuideShowsUntilAHomeIsChosenThenTheTimeSwipeTutorial() {
        val program = ProgramStart()
        assertTrue(program.win.guideController.currentGuide is HomeLocationGuide)
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        program.pump { search(program) != null }
        val root = search(program)!!.requireView()
        root.findViewById<EditText>(R.id.editor).setText("Lond")
        val shown = search(program)!!.getViewModel().items
        program.pump { shown.value.firstOrNull()?.locationId == LONDON }
        val list = root.findViewById<RecyclerView>(R.id.suggestion_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        program.pump { search(program) == null }
        assertEquals(LONDON, YoModel.locationManager.fixedHomeId)
        program.controller.pause().stop().destroy()
        program.stubs.stop()

        val again = ProgramStart()
        assertFalse(again.win.guideController.currentGuide is HomeLocationGuide)
        // the time swipe tutorial follows, its finger, arrow and close button on the screen
        again.pump { again.win.glView.screen.getChildByNameOrNull("close-button") != null }
        again.onGlThread { assertTrue(again.win.glView.screen.getChildByNameOrNull("close-button") != null) }
        again.stubs.stop()
    }

    private fun search(program: ProgramStart) =
        program.fragment.childFragmentManager.fragments.filterIsInstance<LocationSearchFragment>().singleOrNull()?.takeIf { it.isAdded && it.view != null }

    private companion object {
        const val LONDON = "gn:2643743"
    }
}
