package app.feature

import app.debug.MainFragment
import app.model.AppWindow
import app.model.GuideController

/**
 * A guide controller over the Android main window: its guides show their dialogs through the main
 * fragment.
 */
abstract class AndroidGuideController(win: AppWindow) : GuideController(win) {
    abstract val mainFragment: MainFragment
}
