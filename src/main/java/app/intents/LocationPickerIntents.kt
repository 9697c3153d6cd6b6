package app.intents

import android.content.Intent
import app.host.startup.AppContext
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.mp.model.YoModel

/**
 * The landscape organizer in selection mode for a location: it answers with the picked
 * landscape's id ("selectedLandscapeId") and opens nothing itself.
 */
object LocationPickerIntents {
    fun createIntent(locationId: String?): Intent =
        Intent(AppContext.getInstance().getContext(), LandscapeOrganizerActivity::class.java)
            .putExtra("locationId", locationId)
            .putExtra("selectedLandscapeId", YoModel.landscapeManager.findLandscapeIdForLocationId(locationId))
            .putExtra("openEnabled", false)
            .putExtra("extra_open_camera_enabled", false)
            .putExtra("extra_landscape_selection_mode", true)
}
