package app.feature

import rs.lib.mp.event.Signal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Follows the new-landscapes offer: when launched it puts the chosen landscape ([landscapeId]) on
 * the home location, shows [title] over the screen for a new landscape, fires [homeNotifiedEvent]
 * (the home location's landscapes are then marked notified) and ends.
 */
class LandscapeSelectionGuide(host: StartupGuideController) : TimedLaunchController(host) {
    var title: String? = null
    var landscapeId: String? = null
    var isNew = false

    /** Dispatched once the home location shows the chosen landscape. */
    val homeNotifiedEvent = Signal<Any?>()

    override fun launch() {
        val id = landscapeId
        val homeInfo = LocationInfoCollection.getOrNull(YoModel.locationManager.fixedHomeId)
        if (id != null && homeInfo != null) {
            val cityInfo = homeInfo.resolveCityInfo()
            if (cityInfo.landscapeId != id) {
                cityInfo.landscapeId = id
                cityInfo.apply()
            }
        }
        val text = title
        if (isNew && text != null) {
            window.glThreadController.post {
                if (!isDisposed) layoutView.showMessage(text)
            }
        }
        homeNotifiedEvent.dispatch(null)
        finishGuide()
    }
}
