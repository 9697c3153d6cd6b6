package app.screen

import app.layout2.ButtonControl
import app.model.AppWindow
import i18n.Strings

/**
 * The side button that opens the landscapes (the app model's landscapes action).
 */
class LandscapeButton(val window: AppWindow) : ButtonControl() {
    init {
        name = "landscapeButton"
        text = Strings.get("Landscapes")
    }

    override fun doStageAdded() {
        fontStyle = requireStage().uiManager.getRequiredController().mediumFontStyle
        super.doStageAdded()
    }

    override fun onClick() {
        window.appModel.onOpenLandscapes.invoke()
    }
}
