/*
 * Promotes moving water on photos through the shared promo dialog. Try opens a landscape link on
 * the main fragment's router, posted through the window's GL thread controller.
 */
package app.feature

import app.bridge.Analytics
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class WaterFeature(host: StartupGuideController) : PromoFeature(host) {
    init {
        dialog.setTitle(Strings.translate("Water on photos is moving now!"))
        dialog.setDescription(Strings.translate("The waves reflect the actual wind speed"))
        dialog.setButtonText(Strings.translate("Try"))
        dialog.setImageResource(R.drawable.venice_water)
    }

    override fun onNext() {
        appContext.window.glThreadController.post {

            (appContext as AndroidGuideController).mainFragment.router.openUrl("http://landscape.example/l/2544")
        }
    }

    override fun onCancel() {
        // A cancel before start does nothing; otherwise it ends the feature.
        if (!isStarted) return
        finish()
    }

    override fun markSeen() {
        // Marking and logging happen only after the dialog's delay has passed, as in the radar
        // promo.
        if (dialog.isDelayPassed()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.log("water_on_photo_seen", null)
        }

    }
}
