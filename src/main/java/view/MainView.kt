package view

import app.gl.GlTicker
import rs.lib.mp.gl.display.Box

/**
 * The root of the main window's controls on the stage, above the landscape: the phone screen's
 * panels (app/screen) go into it. Its [rootController] links the controls to the window.
 */
class MainView(ticker: GlTicker) : Box() {
    val rootController = RootController(ticker)
}
