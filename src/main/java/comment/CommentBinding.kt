/*
 * Looks up each comment panel view by id on every property read, with no caching, so each access
 * searches the root view group again. CommentFragment builds one around the view given to
 * setupView.
 */
package comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.thumbnail.R
import yo.lib.mp.ui.view.EditTextWithBackListener

internal class CommentBinding(private val root: ViewGroup) {

    val sendButton: View get() = root.findViewById(R.id.sendButton)

    val titleView: View get() = root.findViewById(R.id.titleView)

    val editText: EditTextWithBackListener get() = root.findViewById(R.id.editText)

    val overlay: View get() = root.findViewById(R.id.overlay)

    val panel: View get() = root.findViewById(R.id.panel)

    val progress: View get() = root.findViewById(R.id.progress)

    val header: TextView get() = root.findViewById(R.id.header)
    
    companion object {
    }
}
