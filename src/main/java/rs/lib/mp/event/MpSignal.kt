/*
 * Typed signal whose dispatch calls an ordered list of listeners in turn with a payload. A
 * listener added as once-only is dropped after its first call. Each lambda is mapped to a wrapper
 * listener, so the same lambda object can later be found and removed. Removals made during a
 * dispatch are held in pendingRemoval and applied when it ends. With threadChecked set, most
 * public calls, but not addListener, hasLambda or hasListener, first check the calling thread
 * through the clock's thread controller.
 */
package rs.lib.mp.event

import core.Clock
import log.Log2

open class MpSignal<T> @JvmOverloads constructor(threadChecked: Boolean = false) {
    private val threadChecked: Boolean
    private val listeners: ArrayList<EventListener<T>> by lazy { ArrayList() }
    /**
     * Keyed by the lambda instance, so removeLambda must get the same function object that
     * addLambda got; a new but identical lambda has no entry here.
     */
    private val lambdaListeners: MutableMap<(T) -> Unit, EventListener<T>> by lazy { LinkedHashMap() }
    private var onceListeners: MutableSet<EventListener<T>>? = null

    /**
     * Dispatched whenever the listeners of this signal change.
     */
    private var parent: MpSignal<*>? = null
    /**
     * True only while dispatch is looping; remove2 then queues the removal instead of changing the
     * list.
     */
    private var dispatching: Boolean

    /**
     * Used when removing listeners while dispatching.
     * After dispatching is finished all listeners referenced here will be removed from listeners list.
     */
    private var pendingRemoval: MutableSet<EventListener<T>>? = null

    /**
     * @param threadChecked optional, true - every call checks the calling thread, false - no check
     */
    init {
        this.threadChecked = threadChecked
        dispatching = false
    }

    private fun ensureThread() {
        if (!threadChecked) return
        val threadController = Clock.threadController() ?: throw IllegalStateException("Required value was null.")
        threadController.checkThread()
    }

    @JvmOverloads
    fun addListener(listener: EventListener<T>, once: Boolean = false) {
        // The once mark is recorded before the duplicate check, so calling addOnce on an already
        // added listener makes it once-only.
        if (once) {
            if (onceListeners == null) onceListeners = HashSet()
            onceListeners!!.add(listener)
            if (parent != null) parent!!.dispatch()
        }
        // A listener that is present but queued for removal in the running dispatch is kept by
        // dropping it from the queue; any other duplicate is logged and ignored.
        if (listeners.contains(listener)) {
            pendingRemoval?.let {
                if (it != null && it.contains(listener)) {
                    it.remove(listener)
                    return
                }
            }
            Log2.i("MpSignal.add(), listener is already added")
            return
        }
        listeners.add(listener)
        if (parent != null) parent!!.dispatch()
    }

    fun add2(listener: EventListener<T>) {
        ensureThread()
        addListener(listener, false)
    }

    fun addLambda(f: (T) -> Unit) {
        ensureThread()
        // getOrPut reuses this lambda's wrapper, so adding the same lambda twice hits the
        // duplicate check.
        val listener = lambdaListeners.getOrPut(f) { toEventListener(f) }
        addListener(listener, false)
    }

    fun addOnceLambda(f: (T) -> Unit) {
        ensureThread()
        // A fresh wrapper that is not stored in lambdaListeners, so removeLambda cannot reach it.
        val listener = toEventListener(f)
        addListener(listener, true)
    }

    fun addOnce(listener: EventListener<T>) {
        ensureThread()
        addListener(listener, true)
    }


    fun dispatch(paramObj: Any? = null) {
        ensureThread()
        dispatching = true
        // The size is read once, so listeners added during this dispatch wait for the next one.
        val length = listeners.size
        for (i in 0 until length) {
            val listener = listeners[i]
            if (pendingRemoval != null) {
                if (checkNotNull(pendingRemoval).contains(listener)) continue
            }
            // paramObj defaults to null, so dispatch() without an argument passes null to every
            // listener.
            listener.onEvent(paramObj as T)
            if (onceListeners == null) continue
            // A once listener leaves onceListeners and is queued for removal, so later dispatches
            // do not call it again.
            if (onceListeners!!.remove(listener)) {
                if (pendingRemoval == null) pendingRemoval = HashSet()
                pendingRemoval!!.add(listener)
            }
            if (parent != null) parent!!.dispatch()
        }
        // An Event payload is marked dispatched only after every listener has seen it.
        if (paramObj is Event) {
            paramObj.dispatchComplete()
        }
        dispatching = false
        // Deferred removals are applied once dispatching is false; the set is emptied but kept.
        pendingRemoval?.let {
            if (it != null && it.size != 0) {
                for (listener in it) {
                    listeners.remove(listener)
                }
                it.clear()
            }
        }
        if (parent != null) parent!!.dispatch()
    }

    fun hasListeners(): Boolean {
        ensureThread()
        return listeners.size != 0
    }

    fun hasLambda(f: (T) -> Unit): Boolean {
        return lambdaListeners[f] != null
    }

    fun hasListener(listener: EventListener<T>): Boolean {
        return listeners.contains(listener)
    }

    fun removeListener(listener: EventListener<T>) = remove2(listener)

    fun remove2(listener: EventListener<T>) {
        ensureThread()
        // The queued listener is skipped for the rest of this dispatch and removed when it ends.
        if (dispatching) {
            if (pendingRemoval == null) pendingRemoval = HashSet()
            pendingRemoval!!.add(listener)
            return
        }
        listeners.remove(listener)
        if (parent != null) parent!!.dispatch()
    }

    fun clear2() {
        ensureThread()
        // Removes listeners at once even while dispatching; lambdaListeners is left as it is, so
        // hasLambda still finds lambdas added earlier.
        listeners.clear()
        if (onceListeners != null) onceListeners!!.clear()
        if (parent != null) parent!!.dispatch()
    }

    fun removeLambda(f: (T) -> Unit) {
        ensureThread()
        // Removes the lambda's wrapper, deferred if a dispatch is running; an unknown lambda does
        // nothing.
        lambdaListeners.remove(f)?.let { remove2(it) }
    }

}
