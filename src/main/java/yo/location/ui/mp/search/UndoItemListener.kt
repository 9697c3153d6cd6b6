package yo.location.ui.mp.search

import core.Logger
import rs.lib.mp.event.EventListener
import suggestions.SearchViewItemCallback

/**
 * Listens once for the view model's answer to a swipe: the swiped row stops being dragged once
 * the view model has taken the item.
 */
class UndoItemListener(
    private val fragment: LocationSearchFragment,
    private val swipeEvent: SearchViewItemCallback.SwipeEvent,
) : EventListener<LocationListItem?> {
    override fun onEvent(e: LocationListItem?) {
        Logger.info("UndoItemListener", "swiped ${swipeEvent.item}, taken $e")
        if (fragment.view == null) return
        swipeEvent.viewHolder?.setDragging(false)
    }
}
