package app.screen

import i18n.Strings
import app.layout2.ButtonControl
import tooltip.LabelControl

/**
 * Label whose control is a plain button, made non-interactive so it only shows the localized
 * title.
 */
class WeatherScreen : LabelControl(create()) {
	override fun doAdded() {
		var fontStyle = requireStage().getUiManager().getRequiredController().mediumFontStyle
		val button = getContent() as ButtonControl

		button.fontStyle = fontStyle

		button.text = Strings.get("Weather forecast")

		// Display only, so the button never takes touches.
		button.setInteractive(false)

		button.apply()
	}

	companion object {
		private fun create(): ButtonControl {
			return ButtonControl()
		}
	}
}
