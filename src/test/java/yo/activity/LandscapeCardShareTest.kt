package yo.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import cardviewmodel.LandscapeInfoUiController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.LandscapeStubServer
import testutil.ProgramStart
import testutil.openCardFromOrganizer
import testutil.openOrganizer
import organizer.LandscapeOrganizerViewModel
import yo.host.HostApplication
import yo.lib.mp.model.options.GeneralSettings

/**
 * Share on a bundled landscape's card hands the chooser a send intent with the landscape's cover
 * that the card shows, a content url of the app's file provider that other apps can read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeCardShareTest {
    @Test
    fun theCardSharesTheLandscapesCover() {
        val program = ProgramStart()
        // the covers come from the landscape server
        val landscapes = LandscapeStubServer.start(0)
        GeneralSettings.setUserRootDomain(landscapes.rootDomain)
        val model = openOrganizer(program)
        val native = model.getCategories().value!!.first { it.id == LandscapeOrganizerViewModel.CATEGORY_NATIVE }
        val (card, _) = openCardFromOrganizer(program, model, native.landscapes.first { it.landscapeId == "com.yowindow.seaside" })
        val fragment = card.supportFragmentManager.fragments.filterIsInstance<landscape.card.LandscapeCardFragment>().single()
        val cover = ViewModelProvider(fragment)[LandscapeInfoUiController::class.java]
        program.pump { !cover.isLoading.value }
        shadowOf(card).clickMenuItem(16)
        program.pump { shadowOf(card).peekNextStartedActivityForResult() != null }

        val chooser = shadowOf(card).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("yo.free.fileprovider", uri.authority)
        // the provider finds the file behind the url: the cover that the card shows, the landscape
        // server's (8x8 here, the bundled one is 64x64), copied for sharing
        card.contentResolver.query(uri, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertTrue(row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0)
        }
        val shared = card.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(8, shared.width)
        assertEquals(8, shared.height)
        landscapes.stop()
        program.stubs.stop()
    }
}
