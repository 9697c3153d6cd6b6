/*
 * Opens the organizer and triggers the secondary click on the seaside landscape through its model.
 * It then checks that the program's activity started the card activity for a result. The card is
 * built from that recorded intent, Open is pressed once it shows, and the card's result is handed
 * back to the main activity. Finally the GL model's location is polled until it resolves to the
 * seaside landscape.
 */
package yo.activity

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.openOrganizer
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The organizer opens a landscape's card; "Open" on the card closes it with that landscape, and
 * the main screen shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeCardTest {
    @Test
    fun theCardOpensFromTheOrganizerAndItsOpenButtonShowsTheLandscape() {
        val program = ProgramStart()
        val model = openOrganizer(program)
        val native = model.getCategories().value!!.first { it.id == LandscapeOrganizerViewModel.CATEGORY_NATIVE }
        val seaside = native.landscapes.first { it.landscapeId == "com.yowindow.seaside" }
        // The secondary click, not a plain click, starts the card; its intent is read back from
        // the program activity's shadow.
        model.handleItemSecondaryClick(seaside)

        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(LandscapeCardActivity::class.java.name, started.intent.component?.className)
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        var open: View? = null
        // The lambda both stores the view and reports whether it is visible, so pump keeps
        // retrying until Open appears.
        program.pump {
            open = card.findViewById<View>(R.id.open_button)
            open?.visibility == View.VISIBLE
        }
        open!!.performClick()
        assertEquals(true, card.isFinishing)
        val result = shadowOf(card)
        // The chosen landscape comes back as the result intent's data string.
        assertEquals("com.yowindow.seaside", result.resultIntent.dataString)

        shadowOf(program.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        // The main screen switches landscapes asynchronously, so the id is polled before the
        // assert.
        program.pump { program.win.glModel.location.resolveCityInfo().landscapeId == "com.yowindow.seaside" }
        assertEquals("com.yowindow.seaside", program.win.glModel.location.resolveCityInfo().landscapeId)
        program.stubs.stop()
    }
}
