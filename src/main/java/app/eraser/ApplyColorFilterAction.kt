package app.eraser

import android.graphics.LightingColorFilter

internal class ApplyColorFilterAction(private val fragment: SkyEraserPreviewFragment) : () -> Unit {
    override fun invoke() {
        val hostContext = fragment.landscapeHost.context
        val momentModel = hostContext.momentModel
        val timeSettings = hostContext.timeSettings
        // The slider scroll offset is used as the local hour, then the moment model is applied and
        // the host refreshed so the color source reflects that hour.
        timeSettings.setLocalRealHour(fragment.getScrollOffset())
        momentModel.apply()
        hostContext.refresh()
        val f = hostContext.colorSource.value()
        // The filter is set on the UI thread; nothing happens when the fragment has no activity.
        fragment.activity?.runOnUiThread { fragment.getPreviewView().setColorFilter(LightingColorFilter(f, 0)) }
    }
}
