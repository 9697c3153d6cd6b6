package yo.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import landscape.photo.PhotoLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.openOrganizer
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment

/**
 * "Add..." of the user's landscapes in the organizer picks a landscape file (as [LandscapeFileIntentTest]
 * hands one over), imports it and opens it on the main screen; the organizer lists it among the
 * recent landscapes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeFileAddTest {
    @Test
    fun aLandscapeFileAddedToTheUsersLandscapesInTheOrganizerOpens() {
        val uri = offerLandscapeFile()
        // the user has no landscape of his own yet: the organizer lists his landscapes all the same, with their "Add..."
        val program = ProgramStart()
        openOrganizer(program)
        val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment
        var add: View? = null
        program.pump {
            add = (organizer.requireView() as ViewGroup).descendants.firstOrNull { it.id == R.id.add && it.isShown && it.isEnabled }
            add != null
        }
        // "Add..." asks the system's picker for a document, the landscape file
        add!!.performClick()
        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(program.activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))

        // it is imported, and the organizer closes with the main screen showing it
        program.pump { photoSprite(program) != null }
        var id = ""
        program.onGlThread {
            val info = (program.win.glView.screen.landscape as PhotoLandscape).info!!
            id = info.id
            assertEquals("Hill", info.manifest.name)
            assertTrue(info.id, info.id.startsWith("file://") && info.id.endsWith(".yla"))
        }
        // the organizer lists it among the recent landscapes from then on
        val recent = openOrganizer(program).getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_RECENT }
        assertEquals(listOf(id), recent.landscapes.map { it.landscapeId })
        program.stubs.stop()
    }
}
