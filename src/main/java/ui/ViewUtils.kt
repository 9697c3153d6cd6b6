package ui

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout

/**
 * Small view helpers: a view that is not visible is GONE, so it takes no room in the layout.
 */
object ViewUtils {
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setVisibleIf(view: View, condition: Boolean) = setVisible(view, condition)

    @JvmStatic
    fun setDisplayed(view: View, displayed: Boolean) = setVisible(view, displayed)

    /**
     * A view that belongs to the compact layout only is shown there and left out otherwise.
     */
    @JvmStatic
    fun setCompact(view: View, compact: Boolean) = setVisible(view, compact)

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    @JvmStatic
    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
    }

    @JvmStatic
    fun setFocusable(view: View, focusable: Boolean) {
        view.isFocusable = focusable
    }

    @JvmStatic
    fun setOnClick(view: View, listener: View.OnClickListener) {
        view.setOnClickListener(listener)
    }

    /**
     * Runs the action once the view has been laid out; at once when it already is.
     */
    @JvmStatic
    fun doOnLayout(view: View, action: () -> Unit) {
        view.doOnLayout { action() }
    }

    @JvmStatic
    fun getDrawable(view: View, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(view.context, id)

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    @JvmStatic
    fun inflater(view: View): LayoutInflater = getLayoutInflater(view)

    @JvmStatic
    fun inflaterOf(view: View): LayoutInflater = getLayoutInflater(view)
}
