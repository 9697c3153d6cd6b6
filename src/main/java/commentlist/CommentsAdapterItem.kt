package commentlist

import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentNode

/** A row of the comment list: one comment of the flattened tree, and its holder while bound. */
class CommentsAdapterItem(val comment: CommentNode) {
    val id: String
        get() = comment.hex

    var viewHolder: RecyclerView.ViewHolder? = null
}
