/*
 * Sets up a button guide for the weather-report button, with its launch event, label and target
 * name.
 */
package app.feature

import app.layout2.ButtonControl
import app.model.GuideController
import i18n.Strings

class ReportWeatherButtonGuide : ButtonGuide {

    constructor(controller: GuideController) : super(controller) {

        setLaunchEvent("ugc_weather_button_guide_launch")
        text = Strings.translate("Fix Weather")
        targetName="reportWeatherButton"
    }

    /**
     * Nullable, so callers must handle a missing report-weather button.
     */
    override fun getTarget(): ButtonControl? {
        return buttons.reportWeatherButton
    }
}
