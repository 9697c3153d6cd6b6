package app.device

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object DrawableUtils {
    /**
     * The drawable tinted with [color]; it is mutated first, so other users of the same resource
     * keep their colours.
     */
    @JvmStatic
    fun getTintedDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorInt color: Int): Drawable {
        val drawable = DrawableCompat.wrap(checkNotNull(ContextCompat.getDrawable(context, drawableRes))).mutate()
        DrawableCompat.setTint(drawable, color)
        return drawable
    }

    /** Like getTintedDrawable, with the colour given as a colour resource. */
    @JvmStatic
    fun getTintedDrawableRes(context: Context, @DrawableRes drawableRes: Int, @ColorRes colorRes: Int): Drawable =
        getTintedDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes))
}
