package yo.activity

import java.io.File
import landscape.photo.PhotoLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.organizerButton
import yo.app.R
import yo.host.HostApplication

/**
 * "Restore..." of the user's landscapes in the organizer asks for the storage folder, moves the
 * landscape files of an older version's landscape folder there into the user's landscapes, which
 * the organizer then lists from the folder, and such a landscape opens on the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [ShadowDocumentsQuery::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeRestoreTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun anOlderVersionsLandscapesAreRestoredFromTheStorageFolderAndOpen() {
        val old = File(temp.root, "YoWindow/landscape/Hill.yla").apply { parentFile!!.mkdirs(); writeBytes(landscapeFile()) }
        // the user has no landscape of his own yet: the organizer lists his landscapes all the same, with their "Restore..."
        val program = ProgramStart()
        val model = openOrganizer(program)
        // there is no storage folder yet: the system's folder picker asks for it
        organizerButton(program, R.id.find).performClick()
        pickFolder(program, temp.root)

        val restored = File(temp.root, "YoWindow/my/Hill.yla")
        program.pump { myLandscapes(model).any { it.landscapeId.endsWith("Hill.yla") } }
        assertTrue(restored.exists())
        assertFalse(old.exists())

        val hill = myLandscapes(model).single { it.landscapeId.endsWith("Hill.yla") }
        model.selectItem(0, hill)
        program.pump { photoSprite(program) != null }
        program.onGlThread {
            val info = (program.win.glView.screen.landscape as PhotoLandscape).info!!
            assertEquals("Hill", info.manifest.name)
            assertEquals(hill.landscapeId, info.id)
        }
        program.stubs.stop()
    }

    private fun myLandscapes(model: LandscapeOrganizerViewModel) =
        model.getCategories().value.orEmpty().firstOrNull { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }?.landscapes.orEmpty()
}
