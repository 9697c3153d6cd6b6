package app.feature

import app.layout2.ButtonControl
import i18n.Strings

/**
 * Points at the landscape button until the user has opened the landscapes or selected one.
 */
class OpenLandscapeGuide(host: StartupGuideController) : ButtonGuide(host) {
    init {
        setLaunchEvent("landscape_button_guide_launch")
        targetName = "landscapeButton"
        text = Strings.translate("Select a landscape")
    }

    override fun getTarget(): ButtonControl? {
        return buttons.landscapeButton as? ButtonControl
    }
}
