/*
 * Relays main-info changes to the owner's thread. Unless the delta is marked as a thread copy, a
 * sealed copy of owner.mainInfo is posted there to become the owner's content.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LandscapeInfoOnMainInfoChangeClosure(
  private val owner: LandscapeInfo
) : EventListener<Event> {
  override fun onEvent(e: Event?) {
    val event = e as DeltaEvent
    val delta = event.value as LandscapeInfoDelta
    if (delta.isThreadCopy) return
    val copy = owner.mainInfo.copy()
    copy.seal()
    owner.threadController?.post {
      owner.setContent(copy)
      owner.delta?.isThreadCopy = true
    }
  }
}
