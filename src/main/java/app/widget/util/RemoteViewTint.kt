package app.widget.util

import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.annotation.Dimension
import androidx.annotation.IdRes
import androidx.annotation.Px

/**
 * Wraps RemoteViews calls so widget code can tint, size and show views by id. Every call only
 * records an action on the RemoteViews; it runs when the host applies them.
 */
internal object RemoteViewTint {

    /**
     * @param [color] see [Color]
     */
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, @IdRes viewId: Int, @ColorInt color: Int) {
        // Invoked by method name on the target view, so the view at viewId must have a method with
        // this name taking an int.
        setIntProperty(rv, viewId, "setBackgroundColor", color)
    }

    /**
     * @param [color] see [Color]
     */
    @JvmStatic
    fun setColorFilter(rv: RemoteViews, @IdRes viewId: Int, @ColorInt color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    /**
     * @param [color] see [Color]
     */
    @JvmStatic
    fun setColorFilterOpaque(rv: RemoteViews, @IdRes viewId: Int, @ColorInt color: Int) {
        // ORing in 0xFF000000 forces the alpha byte to 255 while keeping the RGB bits, e.g.
        // 0x80336699 becomes 0xFF336699.
        setIntProperty(rv, viewId, "setColorFilter", color or 0xFF000000.toInt())
    }

    /**
     * @param [margin] see [TypedValue]
     */
    @JvmStatic
    fun setMarginsHorizontal(remoteViews: RemoteViews, @IdRes viewId: Int, margin: Float) {
        // The margin is taken as raw pixels, not dp, and the same value goes to both sides.
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    /**
     * Value is handed over unchecked; image alpha is normally 0 (transparent) to 255 (opaque).
     */
    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, @IdRes viewId: Int, value: Int) {
        rv.setInt(viewId, "setImageAlpha", value)
    }

    @JvmStatic
    private fun setIntProperty(views: RemoteViews, viewId: Int, name: String, intValue: Int) {
        views.setInt(viewId, name, intValue)
    }

    /**
     * @param [size] see [TypedValue]
     */
    @JvmStatic
    fun setTextViewTextSizePx(rv: RemoteViews, @IdRes viewId: Int, @Px size: Int) {
        // Pixel size is used as is, with no density scaling.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    /**
     * @param [size] see [TypedValue]
     */
    @JvmStatic
    fun setTextViewTextSizeDip(rv: RemoteViews, @IdRes viewId: Int, @Dimension(unit = Dimension.DP) size: Int) {
        // Size is in dp and scaled by display density when applied, e.g. 12 dp is 24 px at density
        // 2.0.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    /**
     * GONE frees the view's layout space, unlike INVISIBLE in the method below.
     */
    @JvmStatic
    fun setViewVisibleOrGone(remoteViews: RemoteViews, @IdRes viewId: Int, value: Boolean) {
        remoteViews.setViewVisibility(viewId, if (value) View.VISIBLE else View.GONE)
    }

    /**
     * INVISIBLE hides the view but keeps its space, so nearby views do not shift.
     */
    @JvmStatic
    fun setViewVisibleOrInvisible(remoteViews: RemoteViews, @IdRes viewId: Int, value: Boolean) {
        remoteViews.setViewVisibility(viewId, if (value) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Tints an image view's image with [color] (its alpha included).
     */
    @JvmStatic
    fun setImageTint(rv: RemoteViews, @IdRes viewId: Int, @ColorInt color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    /**
     * The image's alpha, 0 (transparent) to 255 (opaque).
     */
    @JvmStatic
    fun setAlpha(rv: RemoteViews, @IdRes viewId: Int, value: Int) {
        setImageAlpha(rv, viewId, value)
    }

    /**
     * Draws a text view's text bold (through its paint flags, which RemoteViews can set).
     */
    @JvmStatic
    fun setBold(rv: RemoteViews, @IdRes viewId: Int, value: Boolean) {
        val flags = Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        rv.setInt(viewId, "setPaintFlags", if (value) flags or Paint.FAKE_BOLD_TEXT_FLAG else flags)
    }

    /** Sets a text view's text. */
    @JvmStatic
    fun setText(rv: RemoteViews, @IdRes viewId: Int, text: CharSequence?) {
        rv.setTextViewText(viewId, text ?: "")
    }

    /** Shows the view, or hides it (GONE). */
    @JvmStatic
    fun setVisible(rv: RemoteViews, @IdRes viewId: Int, value: Boolean) {
        setViewVisibleOrGone(rv, viewId, value)
    }

    /** Rounds the view's outline to [radiusPx] (Android 12+; older systems keep square corners). */
    @JvmStatic
    fun setCornerRadius(rv: RemoteViews, @IdRes viewId: Int, @Px radiusPx: Float) {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            rv.setViewOutlinePreferredRadius(viewId, radiusPx, TypedValue.COMPLEX_UNIT_PX)
        }
    }
}
