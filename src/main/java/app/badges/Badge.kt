package app.badges

import app.layout2.Control
import rs.lib.mp.event.Signal

/**
 * One badge of the screen's badge bar (a holiday, the egg hunt, a football match): it starts with
 * the bar, tells whether it is to be shown now, and tells [onBadgeChange] when that flips.
 */
abstract class Badge : Control() {
    val onBadgeChange = Signal<BadgeChangedEvent>()

    open fun start() {
    }

    abstract fun isActive(): Boolean
}
