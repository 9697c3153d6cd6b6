package comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments2.CommentNode
import commentlist.CommentsAdapterItem
import viewkit.layoutInflater
import yo.app.R

/**
 * The card's comments: the comment tree flattened depth first (a reply under its comment, indented
 * by its depth). A tap on a row goes to [onItemClick], a long tap to [onItemLongClick].
 */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val author: TextView = itemView.findViewById(R.id.comment_author)
        val text: TextView = itemView.findViewById(R.id.comment_text)
    }

    private val items = ArrayList<CommentsAdapterItem>()
    var onItemClick: ((Int) -> Unit)? = null
    var onItemLongClick: ((Int) -> Unit)? = null
    var onItemShown: ((CommentNode) -> Unit)? = null

    init {
        setHasStableIds(true)
    }

    fun setComments(roots: List<CommentNode>) {
        items.clear()
        fun addAll(list: List<CommentNode>) {
            list.forEach {
                items.add(CommentsAdapterItem(it))
                addAll(it.children)
            }
        }
        addAll(roots)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): CommentsAdapterItem = items[position]

    /** Drops a deleted comment's row with the rows of its replies. */
    fun removeAt(position: Int) {
        val depth = items[position].comment.depth
        var end = position + 1
        while (end < items.size && items[end].comment.depth > depth) end++
        items.subList(position, end).clear()
        notifyItemRangeRemoved(position, end - position)
    }

    override fun getItemCount(): Int = items.size

    // Comment hexes hash to ids of their own; the card's fixed rows take negative ids.
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong() and 0x7fffffffL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(parent.layoutInflater().inflate(R.layout.comment_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        item.viewHolder = holder
        val comment = item.comment
        holder.author.text = comment.authorName
        holder.text.text = comment.text
        val indent = holder.itemView.resources.getDimensionPixelSize(R.dimen.comment_indent) * comment.depth
        holder.itemView.setPadding(indent, holder.itemView.paddingTop, holder.itemView.paddingRight, holder.itemView.paddingBottom)
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            onItemLongClick?.invoke(holder.bindingAdapterPosition)
            true
        }
        onItemShown?.invoke(comment)
    }

    override fun onViewRecycled(holder: Holder) {
        items.firstOrNull { it.viewHolder === holder }?.viewHolder = null
    }
}
