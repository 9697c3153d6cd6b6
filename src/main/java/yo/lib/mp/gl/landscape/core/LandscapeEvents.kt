package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Signal

/**
 * Gestures on a landscape view that other screens follow.
 */
class LandscapeEvents {
    @JvmField
    val onSwipeStart = Signal<Any?>()

    @JvmField
    val onSwipeEnd = Signal<Any?>()
}
