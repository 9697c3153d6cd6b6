/*
 * Function object that hands each Event it receives straight to the wrapped screen's
 * onDoubleTouch.
 */
package app.screen

import rs.lib.mp.event.Event

/**
 * Relay class to call onDoubleTouch.
 */
internal class DoubleTouchRelay(private val screen: Screen) : (Event) -> Unit {
	override fun invoke(event: Event) {
		onEvent(event)
	}
	


	
	private fun onEvent(event: Event) {
		screen.onDoubleTouch(event)
	}
}
