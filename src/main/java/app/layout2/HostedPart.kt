package app.layout2

import rs.lib.mp.event.Signal

/**
 * UI part bound to a [UiManager] host.
 */
abstract class HostedPart(private val host: UiManager) {
    /**
     * Signals that listeners can subscribe to for start and stop.
     */
    val startEvents = Signal()
    val stopEvents = Signal()

    abstract fun activate()
    abstract fun deactivate()
}
