/*
 * Stacks the temperature indicator above the gradient control and gives the indicator the font
 * style of the stage's UI controller.
 */
package screen

import app.landscape.widget.TemperatureIndicator
import app.layout2.Control
import app.screen.Screen
import app.weather.details.GradientControl

/**
 * The TV screen's content area: the temperature with the details band under it.
 */
class ContentLayout(val screen: Screen, val gradientControl: GradientControl, val temperatureIndicator: TemperatureIndicator) : Control() {
    init {
        temperatureIndicator.fontStyle = screen.requireStage().uiManager.getRequiredController().temperatureFontStyle
        addChild(temperatureIndicator)
        addChild(gradientControl)
    }

    override fun doLayout() {
        // The indicator is validated before its height is read, so the gradient control is placed
        // under its current size.
        temperatureIndicator.validate()
        gradientControl.y = temperatureIndicator.height
    }
}
