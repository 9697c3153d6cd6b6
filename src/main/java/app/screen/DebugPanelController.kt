package app.screen

import app.model.AppWindow
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.mp.model.options.DebugOptions

/**
 * Watches the debug options while the screen lives (the nano monitor switch among them) and tells
 * [onChange] when they change, so the screen can show or hide its debug parts.
 */
class DebugPanelController(private val win: AppWindow) {
    val onChange = Signal()
    private var started = false
    private val optionsListener = EventListener<Any?> {
        onChange.dispatch(null)
    }

    fun isNanoMonitorVisible(): Boolean = DebugOptions.isNanoMonitorVisible

    fun start() {
        if (started) return
        started = true
        DebugOptions.onChange.add(optionsListener)
    }

    fun dispose() {
        if (!started) return
        started = false
        DebugOptions.onChange.remove(optionsListener)
        onChange.clear()
    }
}
