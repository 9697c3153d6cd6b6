package views

import android.view.View

/** Shows [view], or hides it keeping no space. */
fun setVisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}
