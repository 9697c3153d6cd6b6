package app.feature

import android.app.AlertDialog
import app.bridge.Analytics
import i18n.Strings

/**
 * Opened by a "photoLandscape" notification: when launched it asks whether the user wants to make
 * a landscape from a photo; yes opens the landscape organizer, where landscapes are made. The guide
 * ends when the dialog closes, however it was closed.
 */
class PhotoLandscapeGuide(host: StartupGuideController) : TimedLaunchController(host) {
    override fun launch() {
        val data = HashMap<String, Any?>()
        data["action"] = "offer"
        Analytics.logEvent("photo_landscape_guide", data)
        val mainFragment = (host as StartupGuideController).mainFragment
        val builder = AlertDialog.Builder(mainFragment.requireActivity())
        builder.setTitle(Strings.translate("Landscape from a photo"))
        builder.setMessage(Strings.translate("Make a landscape from your own photo"))
        builder.setPositiveButton(Strings.translate("Yes")) { _, _ ->
            mainFragment.landscapeOrganizerController.openLandscapeOrganizer()
        }
        builder.setNegativeButton(Strings.translate("No"), null)
        builder.setOnDismissListener { finishGuide() }
        builder.create().show()
    }
}
