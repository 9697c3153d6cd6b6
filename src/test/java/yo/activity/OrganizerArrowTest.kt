/*
 * Opens the landscape organizer over the main screen and presses the only ImageButton in its
 * toolbar. It then pumps until the organizer's view is no longer shown and checks that the
 * activity is not finishing.
 */
package yo.activity

import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testutil.ProgramStart
import testutil.openOrganizer
import yo.app.R
import yo.host.HostApplication

/** The arrow of the organizer shown over the main screen closes the organizer, not the app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrganizerArrowTest {
    @Test
    fun theArrowClosesOnlyTheOrganizer() {
        val program = ProgramStart()
        openOrganizer(program)
        val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        // single() fails if the toolbar holds no image button or more than one, so a layout change
        // breaks the test instead of pressing the wrong button.
        organizer.requireView().findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().single().performClick()
        program.pump { !organizer.requireView().isShown }
        assertFalse(organizer.requireView().isShown)
        // Checked after the organizer hid: hiding alone would not show that the same press left
        // the activity running.
        assertFalse(program.activity.isFinishing)
        program.stubs.stop()
    }
}
