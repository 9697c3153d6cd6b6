package app.layout2

import rs.lib.mp.event.Event

/**
 * Sent by [ListScroller] when the list starts to move; the flag tells that the move goes to a
 * requested cell (scrollToIndex) rather than following a drag or a free target.
 */
class ScrollEvent : Event("scroll") {
    private var flag = false

    fun setFlag(value: Boolean) {
        flag = value
    }

    fun getFlag(): Boolean = flag
}
