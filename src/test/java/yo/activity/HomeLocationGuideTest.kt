/*
 * Uses two ProgramStart runs in sequence. The first answers the home guide's dialog, searches in
 * the location search fragment and picks a suggestion; it is then paused, stopped and destroyed,
 * and its stubs stopped, before the second run starts. The second checks that the saved home keeps
 * the guide away and that the time swipe tutorial comes next.
 */
package yo.activity

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
import testutil.suggestionRow
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel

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
        // single with isShowing fails if no dialog or more than one is showing.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.isShowing }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        program.pump { program.locationSearch() != null }
        val root = program.locationSearch()!!.requireView()
        // Typing a prefix starts the search; results arrive asynchronously, so the pump waits
        // until the first suggestion is LONDON before its row is tapped.
        root.findViewById<EditText>(R.id.editor).setText("Lond")
        val shown = program.locationSearch()!!.getViewModel().items
        program.pump { shown.value.firstOrNull()?.locationId == LONDON }
        suggestionRow(program.locationSearch()!!).itemView.performClick()
        // The search fragment closes once a place is chosen, and only then is the home read.
        program.pump { program.locationSearch() == null }
        assertEquals(LONDON, YoModel.locationManager.fixedHomeId)
        program.controller.pause().stop().destroy()
        program.stubs.stop()

        val again = ProgramStart()
        assertFalse(again.win.guideController.currentGuide is HomeLocationGuide)
        // the time swipe tutorial follows, its finger, arrow and close button on the screen
        again.pump { again.win.glView.screen.getChildByNameOrNull("close-button") != null }
        // Scene nodes are read on the GL thread.
        again.onGlThread { assertTrue(again.win.glView.screen.getChildByNameOrNull("close-button") != null) }
        again.stubs.stop()
    }

    private companion object {
        const val LONDON = "gn:2643743"
    }
}
