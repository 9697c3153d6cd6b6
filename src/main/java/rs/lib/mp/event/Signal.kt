package rs.lib.mp.event

/**
 * Typed signal: listeners get the value passed to dispatch (or fire). A once listener is removed
 * after its first call; listeners removed during a dispatch are skipped for the rest of it.
 */
open class Signal<T> @JvmOverloads constructor(threadChecked: Boolean = false) : MpSignal<T>(threadChecked) {
    fun add(listener: EventListener<T>) {
        add2(listener)
    }

    /** The same as [add], as a screen observes its view model's streams. */
    fun observe(listener: EventListener<T>) {
        add2(listener)
    }

    fun remove(listener: EventListener<T>) {
        remove2(listener)
    }

    fun clear() {
        clear2()
    }

    @JvmOverloads
    fun fire(value: T? = null) {
        dispatch(value)
    }
}

/**
 * Lets Kotlin callers write Signal() for a signal of untyped values, as Java callers do.
 */
fun Signal(): Signal<Any?> = Signal<Any?>(false)
