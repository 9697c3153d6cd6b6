/*
 * Context extensions for theme, drawable and platform-version queries. Night mode defers to the
 * Configuration check, and styled attributes are read through ThemeColorReader. The drawable
 * helpers either throw or return null when a resource cannot be loaded.
 */
@file:JvmName("ContextUtils")

package app.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

val Context.isConfigNightMode: Boolean
    get() {
        val configuration = resources.configuration
        return configuration.isNightMode
    }

val Context.isLollipopOrLater: Boolean
    get() = SDK_INT >= Build.VERSION_CODES.LOLLIPOP

fun Context.resolveThemeInt(@AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    // With resolveRefs true, attribute references are followed to the final value, and data holds
    // it raw, for example a packed color. The boolean result is ignored, so an unresolved
    // attribute yields whatever data TypedValue already held.
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.data
}

fun Context.drawableToBitmap(@DrawableRes drawableResId: Int): Bitmap? {
    val drawable = ContextCompat.getDrawable(this, drawableResId) ?: return null
    // Before Lollipop the drawable is wrapped and mutated, so drawing it does not change state
    // shared with other users of the same resource.
    val wrappedDrawable = if (SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        DrawableCompat.wrap(drawable).mutate()
    } else {
        drawable
    }

    // Drawables without an intrinsic size, such as plain color drawables reporting -1, cannot size
    // a bitmap, so null is returned.
    if (wrappedDrawable.intrinsicWidth <= 0 || wrappedDrawable.intrinsicHeight <= 0) return null
    val bitmap = Bitmap.createBitmap(
        wrappedDrawable.intrinsicWidth,
        wrappedDrawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(bitmap)
    // Bounds match the canvas, so the drawable fills the whole bitmap at its intrinsic size.
    wrappedDrawable.setBounds(0, 0, canvas.width, canvas.height)
    wrappedDrawable.draw(canvas)
    return bitmap
}

fun Context.obtainStyledAttrs(
    @StyleRes defStyleRes: Int,
    vararg attrs: Int,
): ThemeColors {
    return ThemeColorReader.readThemeColors(
        theme,
        defStyleRes,
        attrs,
    )
}

fun Context.requireDrawable(@DrawableRes drawableResId: Int): Drawable {
    return checkNotNull(ContextCompat.getDrawable(this, drawableResId))
}

/**
 * The window can be drawn behind the status and navigation bars (transparent system bars).
 */
val Context.isEdgeToEdgeSupported: Boolean
    get() = SDK_INT >= Build.VERSION_CODES.LOLLIPOP
