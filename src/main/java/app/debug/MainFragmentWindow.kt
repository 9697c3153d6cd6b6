/*
 * A GameController for the window that adds nothing to its base.
 */
package app.debug

import app.model.AppWindow
import app.model.GameController

class MainFragmentWindow(win: AppWindow): GameController(win) {

}
