package yo.activity

import activity.openLandscapePicker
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import organizer.LandscapeOrganizerViewModel
import testutil.ProgramStart
import testutil.myLandscapeFile
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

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
        StorageState.isEnabled = false
        val id = myLandscapeFile("Hill")
        val program = ProgramStart()
        openLandscapePicker(program.fragment.landscapeNavigator)
        var model: LandscapeOrganizerViewModel? = null
        program.pump {
            val organizer = program.fragment.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as? LandscapeOrganizerFragment
            model = organizer?.takeIf { it.isAdded }?.let { ViewModelProvider(it, ViewModelFactory.create())[LandscapeOrganizerViewModel::class.java] }
            model?.getCategories()?.value?.isNotEmpty() == true
        }
        val mine = model!!.getCategories().value!!.single { it.id == LandscapeOrganizerViewModel.CATEGORY_MY }
        model!!.handleItemSecondaryClick(mine.landscapes.single { it.landscapeId == id })

        val started = shadowOf(program.activity).nextStartedActivityForResult
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started.intent).setup().get()
        val cardFragment = card.supportFragmentManager.fragments.filterIsInstance<landscape.card.LandscapeCardFragment>().single()
        val cardModel = ViewModelProvider(cardFragment)[LandscapeCardViewModel::class.java]
        program.pump { cardModel.menuState.value!!.items.any { it.id == 4096 && it.enabled } }
        shadowOf(card).clickMenuItem(4096)
        program.pump { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        program.pump { card.isFinishing }
        assertFalse(File(Uri.parse(id).path!!).exists())
        shadowOf(program.activity).receiveResult(started.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        val listed = { model!!.getCategories().value!!.any { it.id == LandscapeOrganizerViewModel.CATEGORY_MY } }
        program.pump { !listed() }
        assertFalse(listed())
        program.stubs.stop()
    }
}
