package screen

import app.layout2.Control
import app.screen.Screen

/**
 * A layout container of the TV screen's bottom row: it only holds and places its children.
 */
class BottomControl(val screen: Screen) : Control()
