/*
 * A one-row adapter for the footer under a comment list. setLoadingStatus stores the load state
 * and rebinds row 0 when the state changes. Binding shows the progress bar for PROGRESS and a
 * Retry button for ERROR, and the button's click goes to the listener.
 */
package cardview

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import i18n.Strings
import viewkit.layoutInflater
import views.setVisible
import comments.LoadState
import yo.app.R

/**
 * The row under the comments: a progress bar while comments load, and a button that loads more
 * (or retries after an error) otherwise.
 */
open class CommentsFooterAdapter : RecyclerView.Adapter<CommentsFooterAdapter.FooterHolder>() {
    interface Listener {
        fun onFooterClick()
    }

    class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progress: ProgressBar = itemView.findViewById(R.id.footer_progress)
        val button: Button = itemView.findViewById(R.id.footer_button)
    }

    private var listener: Listener? = null
    private var status: LoadState = LoadState.DEFAULT

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setLoadingStatus(status: LoadState) {
        // Setting the same status again returns early, so no rebind is requested.
        if (this.status == status) return
        this.status = status
        notifyItemChanged(0)
    }

    override fun getItemCount(): Int = 1

    /**
     * The single row always reports FOOTER_ID, whatever the position.
     */
    override fun getItemId(position: Int): Long = FOOTER_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterHolder =
        FooterHolder(parent.layoutInflater().inflate(R.layout.comments_footer_item, parent, false))

    override fun onBindViewHolder(holder: FooterHolder, position: Int) {
        holder.progress.setVisible(status == LoadState.PROGRESS)
        // In DEFAULT neither view shows, so the row stays empty.
        holder.button.setVisible(status == LoadState.ERROR)
        holder.button.text = Strings.get("Retry")
        // The listener is read at click time, so one set after binding still gets the click, and a
        // null listener makes the click do nothing.
        holder.button.setOnClickListener { listener?.onFooterClick() }
    }

    companion object {
        const val FOOTER_ID = -2L
    }
}
