/*
 * Relays search item actions to listeners through four signals. Presses dispatch a PressEvent
 * holding both the view and the item. The other three signals dispatch the item itself.
 */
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
   * Drops the listeners on all four signals, so earlier subscribers stop getting any event.
   */
  fun clearListeners() {
    firstItemEvents.clear()
    secondItemEvents.clear()
    pressEvents.clear()
    thirdItemEvents.clear()
  }

  fun notifySecondItem(item: SearchItem) {
    secondItemEvents.dispatch(item)
  }

  fun notifyFirstItem(item: SearchItem) {
    firstItemEvents.dispatch(item)
  }

  fun notifyPress(view: View, item: SearchItem) {
    pressEvents.dispatch(PressEvent(view, item))
  }

  fun notifyThirdItem(item: SearchItem) {
    thirdItemEvents.dispatch(item)
  }

}
