/*
 * Shows the list of blocked commenters and lets the user unblock them one row at a time. doCreate
 * builds the toolbar and an empty list, gets the view model, attaches the loading and title
 * observers and the onChanged callback, and only then applies the intent extras. A loaded state
 * replaces the whole list, while onChanged refreshes or removes one row by position. A row's
 * Unblock click passes its adapter position up to viewModel.unblockCommenter, and doDestroy
 * detaches everything that doCreate attached.
 */
package yo.host.ui.options.comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import screen.BaseScreenActivity
import blocklist.BlockedCommentersViewModel
import blocklist.Commenter
import app.host.startup.AppContext
import i18n.Strings
import commentersui.CommentersState
import ui.ViewUtils
import views.setShown
import views.setVisible
import yo.app.R
import yo.lib.android.view.ProgressView

class BlockedCommentersActivity : BaseScreenActivity(AppContext.getInstance().host) {
    // Shows the progress, the retry panel or the list depending on the loading state
    private val uiObserver: (CommentersState?) -> Unit = { value ->
        val state = checkNotNull(value)
        progressView().setVisible(state.isLoading)
        retryView().setVisible(state.isError)
        listView().setVisible(state.isLoaded)

        when {
            state.isLoading -> progressView().setText(Strings.localize("Please wait..."))
            state.isError -> {
                // A null errorMessage falls back to the localized generic "Error" text.
                messageView().text = state.errorMessage ?: Strings.localize("Error")
                retryButton().text = Strings.localize("Retry")
                // The click listener is set again on every error state, replacing the old one, so
                // one click triggers one reload.
                retryButton().setOnClickListener {
                    viewModel.reload()
                }
            }

            state.isLoaded -> {
                // checkNotNull throws IllegalStateException if a loaded state carries no
                // commenters list.
                setCommenters(checkNotNull(state.commenters))
            }
        }
    }

    private val titleObserver: (CharSequence?) -> Unit = { value ->
        title = value
    }

    private lateinit var viewModel: BlockedCommentersViewModel

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.blocked_commenters_activity)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listView().layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // An empty adapter is installed before any observer runs, so the checkNotNull and cast in
        // commenterAdapter() do not fail on the first state.
        listView().adapter = CommenterAdapter(emptyList())
        // This must be set before the first view holders are created, because onCreateViewHolder
        // copies the listener into each holder only once.
        commenterAdapter().setUnblockListener {
            viewModel.unblockCommenter(it)
        }

        viewModel = ViewModelProviders.of(this).get(BlockedCommentersViewModel::class.java)

        viewModel.loadingSignal.addLambda(uiObserver)

        // If both flags are set, changed wins and the row is refreshed rather than removed.
        viewModel.onChanged = {
            if (it.changed) {
                commenterAdapter().notifyItemChanged(it.position)
            } else if (it.removed) {
                commenterAdapter().notifyItemRemoved(it.position)
            }
        }

        viewModel.titleSignal.addLambda(titleObserver)

        // This runs after every observer is attached, so any signal fired during this call is
        // already observed.
        viewModel.applyArguments(intent.extras)
    }

    override fun doDestroy() {
        viewModel.loadingSignal.removeLambda(uiObserver)
        viewModel.titleSignal.removeLambda(titleObserver)
        // A no-op lambda replaces the callback rather than null, so the view model drops the
        // reference to this activity's adapter.
        viewModel.onChanged = {}
        super.doDestroy()
    }

    private fun commenterAdapter() = checkNotNull(listView().adapter) as CommenterAdapter

    private fun messageView(): TextView = retryView().findViewById(R.id.message)

    private fun listView(): RecyclerView = findViewById(R.id.list)

    private fun progressView(): ProgressView = findViewById(R.id.progress)

    private fun retryButton(): Button = retryView().findViewById(R.id.button)

    private fun retryView(): View = findViewById(R.id.retry)

    /**
     * The whole list is swapped and notifyDataSetChanged rebinds every row, unlike the per-row
     * updates driven by onChanged.
     */
    private fun setCommenters(commenters: List<Commenter>) {
        commenterAdapter().setItems(commenters)
        commenterAdapter().notifyDataSetChanged()
    }

    private class CommenterAdapter(private var commenters: List<Commenter>) : RecyclerView.Adapter<CommenterViewHolder>() {
        private var unblockListener: ((position: Int) -> Unit)? = null

        fun setUnblockListener(value: ((position: Int) -> Unit)?) {
            unblockListener = value
        }

        fun setItems(commenters: List<Commenter>) {
            this.commenters = commenters
        }

        override fun getItemCount(): Int {
            return commenters.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommenterViewHolder {
            val layout = R.layout.commenter_list_item
            val view = ViewUtils.getLayoutInflater(parent).inflate(layout, parent, false)
            val holder = CommenterViewHolder(view)
            // Holders keep the listener they had when created, so a later setUnblockListener call
            // on the adapter does not reach holders that already exist.
            holder.setUnblockListener(unblockListener)
            return holder
        }

        override fun onBindViewHolder(holder: CommenterViewHolder, position: Int) {
            holder.bind(commenters[position])
        }
    }

    private class CommenterViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var unblockListener: ((position: Int) -> Unit)? = null

        private fun button(): Button = itemView.findViewById(R.id.button)

        private fun nameView(): TextView = itemView.findViewById(R.id.text)

        private fun progress(): View = itemView.findViewById(R.id.progress)

        fun bind(item: Commenter) {
            nameView().text = item.name
            // A selected item hides its Unblock button and shows the row's progress view instead
            // (see below), so the row cannot be unblocked twice while it is selected.
            button().setShown(!item.selected)
            button().text = Strings.localize("Unblock")
            button().setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the holder is detached or its row
                // removal is pending, and clicks then are ignored.
                if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    unblockListener?.invoke(bindingAdapterPosition)
                }
            }
            progress().setVisible(item.selected)
        }

        fun setUnblockListener(value: ((position: Int) -> Unit)?) {
            unblockListener = value
        }
    }
}
