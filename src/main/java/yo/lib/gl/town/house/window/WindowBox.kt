/*
 * Base for content shown inside a window's night area. Window drives attach and detach, and a true
 * result from handleWindowTap consumes the tap.
 */
package yo.lib.gl.town.house.window

import rs.lib.mp.gl.display.Box

abstract class WindowBox(window: Window) : Box() {
    protected var window: Window

    init {
        this.window = window
    }

    abstract fun attach()
    abstract fun detach()
    open fun handleWindowTap(isOn: Boolean): Boolean {
        return false
    }
}
