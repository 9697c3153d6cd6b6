package suggestions

import rs.lib.mp.event.Signal

/**
 * What happens to the rows of the search list: a click on a row, a swipe that selects it for
 * removal ([SwipeEvent]), a tap on its icon, its delete button.
 */
class SearchViewItemCallback {
    /** A row swiped by the user, and the holder that shows it. */
    class SwipeEvent(@JvmField val item: Any, @JvmField val viewHolder: SearchViewHolder?)

    @JvmField
    val itemClicked = Signal<Any?>()
    @JvmField
    val itemSelected = Signal<SwipeEvent?>()
    @JvmField
    val itemTapped = Signal<Any?>()
    @JvmField
    val itemDeleted = Signal<Any?>()

    fun clear() {
        itemClicked.clear()
        itemSelected.clear()
        itemTapped.clear()
        itemDeleted.clear()
    }
}
