package yo.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.services.StorageState
import java.io.File
import landscape.photo.PhotoLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.organizerButton
import yo.app.R
import yo.host.HostApplication

/**
 * "Add..." of the user's landscapes in the organizer picks a landscape file (as [LandscapeFileIntentTest]
 * hands one over), imports it into the storage folder (asked for first) and opens it on the main
 * screen; the organizer lists it among the recent landscapes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [ShadowDocumentsQuery::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeFileAddTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun aLandscapeFileAddedToTheUsersLandscapesInTheOrganizerOpens() {
        val uri = offerLandscapeFile()
        // from Android 10 on the app keeps the landscapes it imports in a folder that the user grants
        StorageState.isEnabled = true
        // the user has no landscape of his own yet: the organizer lists his landscapes all the same, with their "Add..."
        val program = ProgramStart()
        openOrganizer(program)
        // "Add..." asks the system's folder picker for that folder first, there being none yet
        organizerButton(program, R.id.add).performClick()
        pickFolder(program, temp.root)
        // then the system's picker for a document, the landscape file
        val started = shadowOf(program.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(program.activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))

        // it is imported into the folder, and the organizer closes with the main screen showing it
        program.pump { photoSprite(program) != null }
        var id = ""
        program.onGlThread {
            val info = (program.win.glView.screen.landscape as PhotoLandscape).info!!
            id = info.id
            assertEquals("Hill", info.manifest.name)
        }
        val imported = File(temp.root, "YoWindow/imported").listFiles()!!.single()
        assertTrue(id, id.startsWith("content://") && Uri.decode(id).endsWith(imported.path))
        // the organizer lists it among the recent landscapes from then on
        val recent = openOrganizer(program).getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_RECENT }
        assertEquals(listOf(id), recent.landscapes.map { it.landscapeId })
        program.stubs.stop()
    }
}
