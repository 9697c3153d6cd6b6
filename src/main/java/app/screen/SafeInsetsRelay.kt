/*
 * Function object that passes each insets value, which may be null, unchanged to the screen's
 * onSafeInsetsChange.
 */
package app.screen

/**
 * Relay class to call onSafeInsetsChange.
 */
internal class SafeInsetsRelay(private val screen: Screen) : (Any?) -> Unit {
	override fun invoke(insets: Any?) {
		onSafeInsetsChange(insets)
	}
	


	
	private fun onSafeInsetsChange(insets: Any?) {
		screen.onSafeInsetsChange(insets)
	}
}
