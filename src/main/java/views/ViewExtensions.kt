package views

import android.view.View

/** Shows the view, or hides it taking no space. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Shows the view, or hides it keeping its space in the layout. */
fun View.setShown(shown: Boolean) {
    visibility = if (shown) View.VISIBLE else View.INVISIBLE
}
