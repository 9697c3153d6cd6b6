package screen

import app.layout2.Control
import yo.app.MainActivity2

/**
 * A layout container of the TV screen's header row, above the title: it only holds and places its children.
 */
class HeaderControl(val app: MainActivity2) : Control()
