package ui

import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.PopupWindow

/**
 * Helpers for popup windows.
 */
object PopupWindowUtils {
    /**
     * Rounds the popup's corners by [radiusDp] density-independent pixels: a shape background gets
     * the radius, and the content is clipped to a rounded outline so its rows don't paint over the
     * corners. Call after the background and content view are set.
     */
    @JvmStatic
    fun setCornerRadius(window: PopupWindow, radiusDp: Float) {
        val content = window.contentView ?: return
        val radiusPx = radiusDp * content.resources.displayMetrics.density
        val background = window.background
        if (background is GradientDrawable) {
            background.mutate()
            background.cornerRadius = radiusPx
        }
        content.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        content.clipToOutline = true
    }
}
