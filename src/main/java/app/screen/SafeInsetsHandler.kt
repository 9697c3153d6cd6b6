package app.screen

/**
 * Forwards a safe insets change to [Screen.onSafeInsetsChange].
 */
internal class SafeInsetsHandler(private val screen: Screen) : (Any?) -> Unit {
	/**
	 * Lets the handler be passed wherever an (Any?) -> Unit listener is expected.
	 */
	override fun invoke(insets: Any?) {
		onSafeInsetsChange(insets)
	}

	private fun onSafeInsetsChange(insets: Any?) {
		screen.onSafeInsetsChange(insets)
	}
}
