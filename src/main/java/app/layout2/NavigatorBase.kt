package app.layout2

import rs.lib.mp.event.Signal

/**
 * Key focus across the controls of a [UiManager]: focusChangedSignal tells that focus tried to
 * leave the controls, focusedControlSignal that another control got focus.
 */
abstract class NavigatorBase(protected val host: UiManager) {
    val focusChangedSignal = Signal<Any?>()
    val focusedControlSignal = Signal<Any?>()

    abstract fun clear()

    abstract fun notifyFocusChanged()
}
