/*
 * Debug-only check, run as a callable, that logs and reports to the error reporter whatever items
 * remain in BitmapManager while the app context is not yet disposed.
 */
package yo.app

import bitmap.BitmapManager
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2
import app.host.startup.AppContext

internal object BitmapLeakChecker : () -> Unit {
    override fun invoke() {
        if (BuildFlags.isDebug && !AppContext.getInstance().isDisposed && BitmapManager.hasItems()) {
            Log2.log(
                """
        BitmapManager...
        ${BitmapManager.describe()}
        """.trimIndent()
            )
            ErrorReporter.Debug.setExtra("items", BitmapManager.describe())
            Log2.warn("YoWindow.dispose() Items left in BitmapManager")
        }
    }
}
