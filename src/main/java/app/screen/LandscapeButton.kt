package app.screen

import app.layout2.ButtonControl
import app.model.AppWindow
import core.Clock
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
        // The tap comes on the GL thread; the landscapes open on the main thread.
        Clock.mainThread().post { window.appModel.onOpenLandscapes.invoke() }
    }
}
