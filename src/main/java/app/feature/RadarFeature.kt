/*
 * Promotes the free weather map: the shared promo dialog gets radar texts and images, and Next
 * hands over to a chained RadarButtonGuide.
 */
package app.feature

import app.bridge.Analytics
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RadarFeature(host: StartupGuideController) : PromoFeature(host) {
    init {
        dialog.setTitle(Strings.translate("Weather map is free now"))
        dialog.setDescription(Strings.translate("See where rain and clouds are moving.") + " " + Strings.translate("No limits!"))
        dialog.setButtonText(Strings.translate("Next"))
        dialog.setImageResource(R.drawable.radar_preview)
        dialog.setImageSources("http://" + YoModel.rootDomain + "/img/forever/radar_preview", "ru")
    }

    override fun onNext() {
        val controller = RadarButtonGuide(window.guideController)
        controller.chained = true
        window.guideController.startFeature(controller)
    }

    override fun onCancel() {
        // A cancel before the feature has started is ignored, so finish() runs only on a started
        // feature.
        if (!isStarted) return
        finish()
    }

    override fun markSeen() {
        // The feature counts as seen, and is logged, only once the dialog's delay has passed; an
        // earlier dismissal leaves it unmarked.
        if (dialog.isDelayPassed()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.log("unlimited_radar_seen", null)
        }
    }
}
