/*
 * Keeps a main-thread registry of landscape infos keyed by id and batches their changes into one
 * delta that is dispatched through onChange. Until initComplete is called, puts and info changes
 * record nothing. After it, each put and each info change event adds a LandscapeInfoDelta to a
 * pending collection delta, and the first addition requests validation. validate, run by the
 * Validator or through apply, applies every stored info, then takes and clears the pending delta
 * and dispatches it once.
 */
package yo.lib.mp.model.landscape

import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Clock
import log.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.Validator

object LandscapeInfoCollection {

  private val infoMap = HashMap<String, LandscapeInfo>()
  private var isInitialized = false

  @Suppress("MemberVisibilityCanBePrivate")
  var onChange = Signal<Event>()

  /**
   * validate returns early unless takeRequest reports a pending request, so several requests
   * between runs lead to a single dispatch.
   */
  private val validateAction = Validator(Callback2 {
    validate()
  }, "LandscapeInfoCollection.validate()", Clock.threadController)

  private val onInfoChange = object : EventListener<Event> {
    override fun onEvent(e: Event?) {
      val event = e as DeltaEvent
      val delta = event.value as LandscapeInfoDelta
      val id = delta.info.id ?: throw IllegalStateException("Required value was null.")
      // Changes that arrive before initialization are dropped rather than queued.
      if (isInitialized()) {
        assertMainThread()
        requestDelta().put(id, delta)
      }
    }
  }

  private var delta: LandscapeInfoCollectionDelta? = null
  private var debugInfoMapIterating = false

  @JvmStatic
  fun apply() {
    assertMainThread()
    validateAction.run()
  }

  private fun applyInvalidInfos() {
    assertMainThread()
    infoMap.keys.forEach {
      val info = infoMap[it]?:throw IllegalStateException("Required value was null.")
      info.apply()
    }
    debugInfoMapIterating = false
  }

  private fun assertMainThread() {
    Clock.threadController.checkThread()
  }

  @JvmStatic
  fun contains(info: LandscapeInfo): Boolean {
    assertMainThread()
    if (info.id == null) return false
    return infoMap[info.id!!] != null
  }

  @JvmStatic
  fun get(landscapeId: String): LandscapeInfo? {
    if (isInitialized) assertMainThread()
    return infoMap[landscapeId]
  }

  @JvmStatic
  fun put(info: LandscapeInfo?) {
    if (isInitialized) assertMainThread()
    if (info == null) {
      Log2.warn("LandscapeInfoCollection.put(), info missing")
      return
    }
    val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
    if (landscapeId == "") throw IllegalStateException("landscapeId can't be null")
    if (landscapeId == "#temp") throw IllegalStateException("Check failed.")
    // Outside debug builds a duplicate id silently overwrites the existing entry.
    if (BuildFlags.debug) {
      if (infoMap.containsKey(landscapeId)) {
        throw RuntimeException("Info collection already has item for $landscapeId")
      }
    }
    if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
    infoMap[landscapeId] = info
    // The change listener is attached on the main thread
    Clock.threadController.post { if (infoMap[landscapeId] === info) info.onChange.add(onInfoChange) }
    if (isInitialized) {
      requestDelta().put(landscapeId, LandscapeInfoDelta(info))
    }
  }

  @JvmStatic
  fun remove(landscapeId: String) {
    assertMainThread()
    if (debugInfoMapIterating) throw IllegalStateException("Info map iterating")
    // Removing an unknown id throws, and removal records no delta.
    val info = infoMap.remove(landscapeId) ?: throw IllegalStateException("Required value was null.")
    info.onChange.remove(onInfoChange)
  }

  private fun validate() {
    assertMainThread()
    if (!validateAction.takeRequest()) return
    applyInvalidInfos()
    // With no recorded changes, infos are still applied but nothing is dispatched.
    val delta = this.delta ?: return
    // Cleared before dispatch, so changes made by listeners start a new delta and request another
    // validation.
    this.delta = null
    val event = DeltaEvent(Event.getChange(), delta)
    onChange.dispatch(event)
  }

  fun has(landscapeId: String?): Boolean {
    assertMainThread()
    if (landscapeId == null) throw RuntimeException("landscapeId can't be null")
    return infoMap.containsKey(landscapeId)
  }

  fun initComplete() {
    // Calling this twice throws, but setInitialized bypasses the check.
    if (isInitialized) throw IllegalStateException("already initialized")
    isInitialized = true
    // Discards any delta that was requested earlier.
    delta = null
  }

  fun isInitialized(): Boolean {
    return isInitialized
  }

  fun requestDelta(): LandscapeInfoCollectionDelta {
    assertMainThread()
    // All changes until the next validate share one delta, and only the first call in a batch
    // requests validation.
    delta?.let { return it }
    val result = LandscapeInfoCollectionDelta()
    validateAction.request()
    this.delta = result
    return result
  }

  fun setInitialized(value: Boolean) {
    isInitialized = value
  }
}
