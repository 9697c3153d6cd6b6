/*
 * Promo guide that fills its dialog with the landscape's image, localized name and an Open button.
 * Accepting selects that landscape in the main window, and cancelling finishes the guide if it is
 * still active. If the dialog stayed up past its delay, the feature is recorded as seen and an
 * analytics event is logged.
 */
package app.feature

import app.bridge.Analytics
import i18n.Strings
import yo.app.MainActivity2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * Offers to open a new landscape.
 */
class NewLandscapeOfferGuide(host: StartupGuideController, private val landscapeId: String, imageResId: Int) : PromoFeature(host) {
  /**
   * Starts as the landscape id; setFeatureId can replace it so the seen flag and the analytics
   * event use another key.
   */
  private var featureId = landscapeId

  init {
    dialog.setImageResource(imageResId)
    val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
    dialog.setTitle(Strings.localize(checkNotNull(info.manifest.name)))
    dialog.setDescription(Strings.localize("New landscape"))
    dialog.setButtonText(Strings.localize("Open"))
  }

  override fun onNext() {
    (appWindow as MainActivity2).selectLandscape(landscapeId, false)
  }

  override fun onCancel() {
    if (isActive) {
      finishGuide()
    }
  }

  override fun markSeen() {
    if (dialog.isDelayPassed()) {
      GeneralOptions.markFeatureSeen(featureId)
      val properties: MutableMap<String, String> = HashMap()
      properties["featureId"] = featureId
      Analytics.logEvent("new_landscape_offered", properties)
    }
  }

  fun setFeatureId(value: String) {
    featureId = value
  }
}
