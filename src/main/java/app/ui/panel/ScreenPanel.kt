/*
 * A theme skin that, when created, registers a CursorPanelInitializer handler for LandscapeLayer.
 */
package app.ui.panel

import app.landscape.widget.ThemeSkin
import app.layout2.SkinRegistry
import app.layout2.UiManager
import app.wallpaper.LandscapeLayer

class ScreenPanel(uiManager: UiManager): ThemeSkin(uiManager) {

	init {
		registerHandler(CursorPanelInitializer(), LandscapeLayer::class)
	}
}
