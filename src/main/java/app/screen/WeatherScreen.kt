package app.screen

import i18n.Strings
import rs.lib.mp.gl.ui.RsButton
import tooltip.LabelControl

/**
 * Label whose control is a plain RsButton, made non-interactive so it only shows the localized
 * title.
 */
class WeatherScreen : LabelControl(create()) {
	override fun doAdded() {
		var fontStyle = requireStage().getUiManager().getTheme().getFontStyle()
		val button = getControl() as RsButton

		button.setFontStyle(fontStyle)

		val textLine = button.getLabel()

		textLine.setText(Strings.get("Weather forecast"))

		// Display only, so the button never takes touches.
		button.setInteractive(false)

		button.apply()
	}

	companion object {
		private fun create(): RsButton {
			return RsButton()
		}
	}
}
