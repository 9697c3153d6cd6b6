/*
 * Creates a user landscape file before ProgramStart so the organizer lists it under CATEGORY_MY,
 * opens its card, and deletes it through the card's menu and its confirmation dialog. The card's
 * result is then handed to the main activity by hand; that delivery is what the test waits on for
 * the organizer's model to drop the entry.
 */
package yo.activity

import android.app.AlertDialog
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import app.cover.LandscapeCardViewModel
import app.services.StorageState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.myLandscapeFile
import testutil.openCardFromOrganizer
import testutil.openOrganizer
import yo.host.HostApplication

/**
 * The card of one of the user's landscapes deletes it: after "Yes" to the question its file is
 * gone, and the organizer no longer lists it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeCardDeleteTest {
    @Test
    fun theCardDeletesTheUsersLandscape() {
        // Switched off before the landscape file is made and the program starts, so the program
        // starts with it already off.
        StorageState.isEnabled = false
        val id = myLandscapeFile("Hill")
        val program = ProgramStart()
        val model = openOrganizer(program)
        // single fails if the category or the entry is missing or listed twice.
        val mine = model.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }
        val (card, started) = openCardFromOrganizer(program, model, mine.landscapes.single { it.landscapeId == id })
        val cardFragment = card.supportFragmentManager.fragments.filterIsInstance<landscape.card.LandscapeCardFragment>().single()
        val cardModel = ViewModelProvider(cardFragment)[LandscapeCardViewModel::class.java]
        // The menu state fills asynchronously, so menu item 4096 is clicked only once the card's
        // view model lists it as enabled.
        program.pump { cardModel.menuState.value!!.items.any { it.id == 4096 && it.enabled } }
        shadowOf(card).clickMenuItem(4096)
        program.pump { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The card finishes after deleting, and only then is the file checked.
        program.pump { card.isFinishing }
        // The landscape id is a URI whose path is the landscape's file.
        assertFalse(File(Uri.parse(id).path!!).exists())
        shadowOf(program.activity).receiveResult(started, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        // The lambda rereads the categories on each call, since the model replaces its value when
        // the list changes.
        val listed = { model.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }.landscapes.any { it.landscapeId == id } }
        program.pump { !listed() }
        assertFalse(listed())
        program.stubs.stop()
    }
}
