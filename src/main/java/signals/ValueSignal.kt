package signals

import rs.lib.mp.event.Signal

/**
 * A signal that keeps its last value: setting [value] to something new dispatches it to the
 * listeners; setting the same value again dispatches nothing.
 */
open class ValueSignal<T>(initial: T) : Signal<T>() {
    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            dispatch(v)
        }
}
