/*
 * Starts the TV landscape organizer in selection mode against the stub servers, waits until more
 * than two landscape cards are shown, clicks the third one and checks that the activity finishes
 * with RESULT_OK and that card's landscape id. The expected id comes from the fragment's view
 * model: the card's adapter position indexes the first category's landscapes. That holds only
 * while the first card list found in the view tree is the list of that first category.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import organizer.LandscapeOrganizerViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.installManifestProviders
import testutil.pumpMainLooper
import testutil.startStubServers
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.ViewModelFactory
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/**
 * On a TV, the landscape organizer opened to choose a landscape (selection mode) closes with the
 * landscape that the remote picked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "television")
class TvLandscapeOrganizerTest {
    @Test
    fun thePickedLandscapeIsReturned() {
        installManifestProviders()
        val stubs = startStubServers()
        val intent = Intent(RuntimeEnvironment.getApplication(), TvLandscapeOrganizerActivity::class.java)
            .putExtra("openEnabled", false)
            .putExtra("selectedLandscapeId", "com.yowindow.town")
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
        val activity = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, intent).setup().get()
        // More than two cards are needed because the card at index 2 is clicked below.
        pumpMainLooper { cards(activity.window.decorView).size > 2 }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_placeholder)!!
        // Asking with the fragment as owner returns the view model kept for that fragment.
        // getCategories().value must already be set, or the !! fails the test.
        val firstCategory = ViewModelProvider(fragment, ViewModelFactory.create())
            .get(LandscapeOrganizerViewModel::class.java).getCategories().value!!.first()

        val card = cards(activity.window.decorView)[2]
        // getChildAdapterPosition gives the card's place in the adapter, not its child index, so a
        // scrolled list still maps correctly. For example, a card at adapter position 2 gives
        // firstCategory.landscapes[2].
        val picked = firstCategory.landscapes[(card.parent as RecyclerView).getChildAdapterPosition(card)].landscapeId
        card.performClick()
        pumpMainLooper { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(picked, shadowOf(activity).resultIntent.getStringExtra("selectedLandscapeId"))
        stubs.stop()
    }

    /** The landscape cards of the first category shown, in order. */
    private fun cards(view: View): List<View> {
        // A RecyclerView counts as the card list only if its first child is clickable. An empty or
        // unclickable RecyclerView falls through to the ViewGroup branch, and its own children are
        // searched.
        if (view is RecyclerView && view.childCount > 0 && view.getChildAt(0).hasOnClickListeners()) {
            return (0 until view.childCount).map { view.getChildAt(it) }
        }
        if (view is ViewGroup) {
            // Depth-first in child order, so the first matching list in the tree wins.
            for (i in 0 until view.childCount) cards(view.getChildAt(i)).let { if (it.isNotEmpty()) return it }
        }
        // An empty result lets the caller's size check fail and keep waiting.
        return emptyList()
    }
}
