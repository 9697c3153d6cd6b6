package yo.activity

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.appcompat.widget.Toolbar
import app.services.StorageState
import java.io.File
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
import testutil.myLandscapeFile
import testutil.openOrganizer
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * Share on one of the user's landscapes in the organizer exports its landscape file: the chooser
 * gets a content url of the app's file provider, behind which the file is.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeExportTest {
    @Test
    fun theOrganizerExportsTheUsersLandscapeFile() {
        StorageState.isEnabled = false
        val id = myLandscapeFile("Hill")
        val program = ProgramStart()
        // the program has read the landscape before (it made it, or opened it): its info is known
        LandscapeManifestLoadTask(id).start()
        program.pump { LandscapeInfoCollection.get(id) != null }
        val model = openOrganizer(program)
        val mine = model.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }
        // a long press shows the landscape's actions in the organizer's toolbar
        model.handleItemLongClick(0, mine.landscapes.single { it.landscapeId == id })
        val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment
        val toolbar = organizer.requireView().findViewById<Toolbar>(R.id.toolbar)
        program.pump { toolbar.menu.findItem(LandscapeOrganizerViewModel.ACTION_SHARE) != null }
        toolbar.menu.performIdentifierAction(LandscapeOrganizerViewModel.ACTION_SHARE, 0)

        val chooser = shadowOf(program.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("yo.free.fileprovider", uri.authority)
        program.activity.contentResolver.query(uri, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("Hill.yla", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(File(Uri.parse(id).path!!).length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        program.stubs.stop()
    }
}
