/*
 * Tints the preview view with the sky color computed for the hour given by the fragment's scroll
 * offset.
 */
package app.eraser

import android.graphics.LightingColorFilter

internal class ApplyColorFilterAction(private val fragment: SkyEraserPreviewFragment) : () -> Unit {
    override fun invoke() {
        val hostContext = fragment.landscapeHost.context
        val momentModel = hostContext.momentModel
        val timeSettings = hostContext.moment
        timeSettings.setLocalRealHour(fragment.scrollOffset)
        momentModel.apply()
        hostContext.refreshColors()
        val f = hostContext.skyColors.getColor()
        // LightingColorFilter multiplies each channel by the sky color and adds nothing; when the
        // fragment has no activity the tint is skipped.
        fragment.activity?.runOnUiThread { fragment.previewView.setColorFilter(LightingColorFilter(f, 0)) }
    }
}
