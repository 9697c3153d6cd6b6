/*
 * Wraps a Screen so that every Event passed to invoke goes to its onDoubleTouch.
 */
package app.screen

import rs.lib.mp.event.Event

/**
 * Forwards an event to [Screen.onDoubleTouch].
 */
internal class DoubleTouchHandler(private val screen: Screen) : (Event) -> Unit {
	override fun invoke(event: Event) {
		onEvent(event)
	}

	private fun onEvent(event: Event) {
		screen.onDoubleTouch(event)
	}
}
