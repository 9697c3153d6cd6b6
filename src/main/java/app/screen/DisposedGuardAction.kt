package app.screen

/**
 * Runs the screen's callback unless the screen has been disposed.
 */
internal class DisposedGuardAction(private val screen: Screen, private val callback: () -> Unit) : () -> Unit {
	override fun invoke() {
		// A disposed screen may no longer have a usable context, so bail out first.
		if (screen.isDisposed) return
		callback.invoke()
	}
}
