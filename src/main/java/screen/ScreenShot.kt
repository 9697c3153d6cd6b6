package screen

import android.view.Menu

/**
 * The screenshot tool that debug builds put into a screen's menu. Taking shots of the window needs
 * the device's screen capture, which the program does not use here, so no item is added.
 */
object ScreenShot {
    fun install(menu: Menu) {
    }
}
