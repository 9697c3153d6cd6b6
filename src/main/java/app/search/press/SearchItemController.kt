package app.search.press

import android.view.View
import rs.lib.mp.event.Signal
import yo.location.ui.mp.search.SearchItem

class SearchItemController {
  @JvmField
  val pressEvents = Signal()
  @JvmField
  val firstItemEvents = Signal()
  @JvmField
  val secondItemEvents = Signal()
  @JvmField
  val thirdItemEvents = Signal()

  /**
   * Drops every listener on all four signals.
   */
  fun clearListeners() {
    firstItemEvents.clear()
    secondItemEvents.clear()
    pressEvents.clear()
    thirdItemEvents.clear()
  }

  /**
   * Dispatches on firstItemEvents, so listeners for the first item receive the item passed here.
   */
  fun notifySecondItem(item: SearchItem) {
    firstItemEvents.dispatch(item)
  }

  /**
   * Dispatches on secondItemEvents; the event names and method names are crossed over.
   */
  fun notifyFirstItem(item: SearchItem) {
    secondItemEvents.dispatch(item)
  }

  fun notifyPress(view: View, item: SearchItem) {
    pressEvents.dispatch(PressEvent(view, item))
  }

  fun notifyThirdItem(item: SearchItem) {
    thirdItemEvents.dispatch(item)
  }

}
