package viewkit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver

/** The inflater of the view's context. */
fun View.layoutInflater(): LayoutInflater = LayoutInflater.from(context)

/**
 * Runs [action] once, after the view's next layout pass.
 */
fun View.doAfterLayout(action: () -> Unit) {
    val observer = viewTreeObserver
    observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
    requestLayout()
}
