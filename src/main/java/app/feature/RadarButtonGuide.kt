/*
 * Sets up a button guide that points at the radar button. The label follows the selected location:
 * "Radar" for US locations and for countries that LocationConstants accepts, "Map" elsewhere. A
 * one-line description of the feature follows the label.
 */
package app.feature

import app.layout2.ButtonControl
import app.model.GuideController
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection

class RadarButtonGuide(controller: GuideController) : ButtonGuide(controller) {
    init {
        setLaunchEvent("radar_button_guide_launch")
        targetName = "radarButton"

        val locationManager = YoModel.locationManager
        // Throws if the selected location id cannot be resolved, so a location must be selected
        // before this guide is built.
        val id = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val info = LocationInfoCollection.get(id)

        // Radar is labelled for US locations and countries listed by isRallelixRadarCountry;
        // elsewhere the button is labelled Map.
        val isRadarAvailable = info.isUsa() || LocationConstants.isRallelixRadarCountry(info.getCountryId())

        val map = Strings.translate("Map")
        val main = if (isRadarAvailable) Strings.translate("Radar") else map

        // The label and the description are joined by a line break, giving two lines such as
        // "Radar" and then the rain and clouds text.
        text = main + "\n" + Strings.translate("See where rain and clouds are moving.")
    }

    override fun getTarget(): ButtonControl {
        // Resolves the target from the shared button set each time it is asked for.
        return buttons.radarButton
    }
}
