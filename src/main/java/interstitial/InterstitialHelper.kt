package interstitial

import core.Clock
import rs.lib.mp.event.Signal
import app.model.AppWindow
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Introduces the weather inspector of the main window: opens the inspector panel once, marks the
 * inspector tutorial complete and tells [onClose] when it is done.
 */
class InterstitialHelper(private val win: AppWindow) {
    val onClose = Signal<Any?>()
    private var started = false
    private var disposed = false

    fun start() {
        if (started || disposed) {
            return
        }
        started = true
        UiOptions.Hud.inspector.isVisible = true
        GeneralOptions.isTutorialInspectorComplete = true
        YoModel.options.apply()
        // Closed on a later main-thread turn, so the listeners added by the caller after start()
        // still hear it.
        Clock.mainThread().post {
            if (!disposed && !win.isDisposed()) {
                onClose.dispatch(null)
            }
        }
    }

    fun dispose() {
        disposed = true
        onClose.clear()
    }
}
